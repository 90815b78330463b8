package com.meltaro.wellbeing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

/** Work finishes on other threads and posts back to the main one: wait until it is done. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}

/** Every view under root, depth first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** The shown text of every visible TextView under root. */
fun texts(root: View): List<String> =
    views(root).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

/** The visible TextView (or Button) whose text or hint is the given one. */
fun <T : TextView> find(root: View, label: String): T =
    @Suppress("UNCHECKED_CAST")
    views(root).filterIsInstance<TextView>().first { it.isShown && (it.text.toString() == label || it.hint?.toString() == label) } as T
