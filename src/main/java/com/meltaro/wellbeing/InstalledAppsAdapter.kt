/*
 * Backs a checkable, searchable list of installed apps. filter rebuilds the visible subset from
 * the full list, getView binds each visible app to a recycled row, and toggle flips membership in
 * the caller-owned selected set, changing it in place. The blocked-now set only affects a row's
 * secondary text, icon style and accessibility description. Every change calls
 * notifyDataSetChanged so the list redraws.
 */
package com.meltaro.wellbeing

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

class InstalledAppsAdapter(
    private val context: Context,
    private val all: List<AppCatalog.App>,
    private val selected: MutableSet<String>,
    blockedNow: Set<String>
) : BaseAdapter() {
    private val visible = mutableListOf<AppCatalog.App>()
    /**
     * Labels are counted over the whole list, not the filtered one, so a shared label keeps
     * showing its package name even when a search hides the other app.
     */
    private val labelCounts = all.groupingBy { it.label.lowercase(Locale.ROOT) }.eachCount()
    private var blockedNow = blockedNow.toSet()

    fun setBlockedNow(blocked: Set<String>) {
        val next = blocked.toSet()
        // The redraw is skipped when the blocked set has not changed.
        if (blockedNow == next) return
        blockedNow = next
        notifyDataSetChanged()
    }

    /**
     * The list starts with an empty query, which every string contains, so all apps are visible.
     */
    init { filter("") }

    fun filter(query: String) {
        // Matching ignores case, checks both label and package name, and drops surrounding spaces
        // from the query.
        val q = query.trim().lowercase(Locale.ROOT)
        visible.clear()
        visible += all.filter {
            it.label.lowercase(Locale.ROOT).contains(q) ||
                it.packageName.lowercase(Locale.ROOT).contains(q)
        }
        notifyDataSetChanged()
    }

    override fun getCount() = visible.size
    override fun getItem(position: Int) = visible[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row: View
        val holder: Row
        // Rows are built in code once, and their child views are kept in a Row holder stored as
        // the tag, so a recycled row only needs rebinding.
        if (convertView == null) {
            holder = Row()
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(8), dp(8), dp(8))
            }
            holder.icon = ImageView(context).apply {
                contentDescription = null
            }
            layout.addView(holder.icon, LinearLayout.LayoutParams(dp(42), dp(42)))
            val text = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), 0, dp(8), 0)
            }
            holder.name = TextView(context).apply { textSize = 15f }
            text.addView(holder.name)
            holder.packageName = TextView(context).apply {
                textSize = 11f
                setTextColor(Color.GRAY)
            }
            text.addView(holder.packageName)
            layout.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The checkbox takes neither focus nor clicks, so taps land on the row and its state
            // comes only from selected.
            holder.checked = CheckBox(context).apply {
                isFocusable = false
                isClickable = false
            }
            layout.addView(holder.checked)
            layout.tag = holder
            row = layout
        } else {
            row = convertView
            holder = row.tag as Row
        }
        val app = getItem(position)
        holder.icon.setImageDrawable(app.applicationInfo.loadIcon(context.packageManager))
        val blocked = app.packageName in blockedNow
        AppIconStyle.setBlocked(holder.icon, blocked)
        holder.name.text = app.label
        // The package name is only shown when several apps share a label.
        val duplicate = (labelCounts[app.label.lowercase(Locale.ROOT)] ?: 0) > 1
        // Example: a blocked app that shares its label shows the package name and "Blocked now" on
        // two lines. A unique, unblocked app gets empty text, and the line is hidden.
        holder.packageName.text = listOf(if (duplicate) app.packageName else "",
            if (blocked) "Blocked now" else "")
            .filter { it.isNotEmpty() }.joinToString("\n")
        holder.packageName.visibility = if (duplicate || blocked) View.VISIBLE else View.GONE
        holder.checked.isChecked = app.packageName in selected
        row.contentDescription = app.label +
            (if (holder.checked.isChecked) ", selected" else ", not selected") +
            if (blocked) ", blocked now" else ""
        return row
    }

    fun toggle(position: Int) {
        val app = getItem(position)
        // add returns false when the package is already present, in which case it is removed
        // instead.
        if (!selected.add(app.packageName)) selected.remove(app.packageName)
        notifyDataSetChanged()
    }

    /**
     * Converts dp to pixels with rounding: 42 dp at density 1.5 becomes 63 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + .5f).toInt()

    private class Row {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var packageName: TextView
        lateinit var checked: CheckBox
    }
}
