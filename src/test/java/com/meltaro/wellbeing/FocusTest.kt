package com.meltaro.wellbeing

import android.app.AlertDialog
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FocusTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
    private val started = shadowOf(RuntimeEnvironment.getApplication())
    private lateinit var service: FocusAccessibilityService

    @Before
    fun connect() {
        installApp(context, CHAT, "Chat")
        installApp(context, "com.example.notes", "Notes")
        prefs.edit().putBoolean("accessibility_consent", true).putBoolean("focus_now", true)
            .putStringSet("blocked_apps", setOf(CHAT)).apply()
        service = connectFocusService()
    }

    @After
    fun disconnect() {
        service.onDestroy()
        FocusAccessibilityService.setPromptShowing(context, false)
    }

    private fun comesToFront(pkg: String) = service.onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    private fun promptedFor(): String? = started.nextStartedActivity
        ?.takeIf { it.component?.className == FocusPromptActivity::class.java.name }?.getStringExtra("package")

    /** Opens the prompt for CHAT, as the service does, and presses one of its dialog's buttons. */
    private fun answerPrompt(button: Int) = Robolectric.buildActivity(FocusPromptActivity::class.java,
        Intent(context, FocusPromptActivity::class.java).putExtra("package", CHAT)).setup().also {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aBlockedAppInFrontOpensThePromptAndOthersOpenNothing() {
        assertTrue(FocusAccessibilityService.isConnected())
        comesToFront("com.example.notes")
        assertNull(started.nextStartedActivity)
        comesToFront(CHAT)
        assertEquals(CHAT, promptedFor())
    }

    @Test
    fun withoutConsentNothingIsBlocked() {
        prefs.edit().putBoolean("accessibility_consent", false).apply()
        comesToFront(CHAT)
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun allowFiveMinutesGrantsAndLaunchesTheAppUntilTheGrantEnds() {
        usageAccess(context, true)
        val prompt = answerPrompt(AlertDialog.BUTTON_POSITIVE)
        assertTrue(prefs.getLong("focus_grant_$CHAT", 0) > System.currentTimeMillis())
        assertEquals(CHAT, shadowOf(prompt.get()).nextStartedActivity.`package`)
        prompt.pause().stop().destroy()

        comesToFront(CHAT)
        assertNull(started.nextStartedActivity)

        // The app is still in front when its grant ends: it is blocked again.
        val usage = shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        usage.addEvent(CHAT, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        prefs.edit().putLong("focus_grant_$CHAT", System.currentTimeMillis() + 100).apply()
        FocusAccessibilityService.updateFilter()
        Thread.sleep(200)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(0L, prefs.getLong("focus_grant_$CHAT", 0))
        assertEquals(CHAT, promptedFor())
    }

    @Test
    fun keepBlockingGoesHome() {
        val prompt = answerPrompt(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(prompt.get()).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(prompt.get().isFinishing)
    }

    private companion object {
        const val CHAT = "com.example.chat"
    }
}
