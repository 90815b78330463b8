/*
 * Asks the user whether a blocked app may open for five minutes, after checking that the package
 * is still blocked and that focus blocking is in effect. Confirming runs allow, which re-checks
 * that state, requires usage access, stores an expiry time in the "wellbeing" preferences under a
 * per-package key, and then launches the app. Declining or cancelling runs returnHome. While
 * resumed, the activity reports itself as showing through
 * FocusAccessibilityService.setPromptShowing. Any pause other than a configuration change finishes
 * it, so the prompt does not linger behind another screen.
 */
package com.meltaro.wellbeing

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast

/**
 * A small prompt shown for a blocked app. The user explicitly chooses whether
 * it may launch for five minutes. Declining or cancelling returns to home
 * instead of silently leaving the blocked app on screen.
 */
class FocusPromptActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val pkg = intent.getStringExtra("package")
        val prefs = getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
        // Nothing is shown in three cases: the "package" extra is missing, blocking is off (no
        // consent, or neither focus-now nor the schedule applies), or the package is not in
        // "blocked_apps". A request for an app that is no longer blocked therefore ends silently.
        if (pkg == null || !FocusSettings.active(prefs) ||
            pkg !in prefs.getStringSet("blocked_apps", emptySet()).orEmpty()
        ) { finish(); return }

        // A package that is no longer installed has no label, so the activity finishes instead of
        // prompting for it.
        val label = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (_: PackageManager.NameNotFoundException) { finish(); return }
        // Any stored theme other than "light", including a missing value, selects the dark dialog
        // style.
        val theme = if (prefs.getString("theme", "dark") == "light")
            android.R.style.Theme_Material_Light_Dialog_Alert
        else
            android.R.style.Theme_Material_Dialog_Alert
        val dialog = AlertDialog.Builder(this, theme)
            .setTitle("A moment for yourself")
            .setMessage("$label is blocked by meltaro-wellbeing. Would five minutes be enough?\n\n" +
                "Access applies only to this app. Android may delay or miss the return to focus.")
            .setPositiveButton("Allow 5 minutes") { _, _ -> allow(pkg, prefs) }
            .setNegativeButton("Keep blocking") { _, _ -> returnHome() }
            .setOnCancelListener { returnHome() }
            .create()
        dialog.window?.let { window ->
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.35f)
            // Blur is requested only on API 31 and later, and only when the system reports
            // cross-window blur as enabled; otherwise the 0.35 dim alone sets the dialog apart.
            // The radius is 24 dp in pixels, for example 66 px at density 2.75.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && windowManager.isCrossWindowBlurEnabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                val attrs = window.attributes
                attrs.blurBehindRadius = (24 * resources.displayMetrics.density).toInt()
                window.attributes = attrs
            }
        }
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // The isFinishing check keeps an activity that is already closing from reporting the
        // prompt as showing.
        if (!isFinishing) FocusAccessibilityService.setPromptShowing(this, true)
    }

    override fun onPause() {
        // The flag is cleared first, so it turns false as soon as the prompt leaves the
        // foreground.
        FocusAccessibilityService.setPromptShowing(this, false)
        // Leaving the screen for any reason other than a configuration change, such as switching
        // to another app, ends the prompt; a rotation does not.
        if (!isFinishing && !isChangingConfigurations) finish()
        super.onPause()
    }

    override fun onDestroy() {
        // The flag is cleared here too, so it is false whichever path ends the activity.
        FocusAccessibilityService.setPromptShowing(this, false)
        super.onDestroy()
    }

    private fun allow(pkg: String, prefs: SharedPreferences) {
        // Everything the onCreate gate checked is checked again, plus the service connection,
        // because the answer can come long after the dialog appeared. On any failure nothing is
        // granted and the prompt closes.
        if (!FocusSettings.active(prefs) || !FocusAccessibilityService.isConnected() ||
            pkg !in prefs.getStringSet("blocked_apps", emptySet()).orEmpty()
        ) {
            Toast.makeText(this, "Focus blocking is no longer active.", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        // Without usage access no grant is written. The user either opens the system settings
        // screen or goes back home.
        if (!FocusAccessibilityService.hasUsageAccess(this)) {
            AlertDialog.Builder(this)
                .setMessage("Allow usage access so meltaro can check whether this app is still open when five minutes ends.")
                .setNegativeButton("Keep blocking") { _, _ -> returnHome() }
                .setPositiveButton("Open settings") { _, _ ->
                    try { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
                    catch (_: ActivityNotFoundException) {
                        Toast.makeText(this, "Usage access settings are unavailable.",
                            Toast.LENGTH_LONG).show()
                    }
                    // The prompt finishes even when the settings screen could not be opened.
                    finish()
                }
                .setOnCancelListener { returnHome() }
                .show()
            return
        }
        val launch = packageManager.getLaunchIntentForPackage(pkg)
        // A null launch intent means the package has no launchable activity, so no grant is
        // written.
        if (launch == null) {
            Toast.makeText(this, "This app is no longer available.", Toast.LENGTH_LONG).show()
            returnHome(); return
        }
        // The grant holds an absolute expiry in epoch milliseconds: a tap at 1,000,000 ms stores
        // 1,300,000. It is written, and updateFilter is called, before the launch, so the grant
        // already exists when the app comes up.
        prefs.edit().putLong("focus_grant_$pkg", System.currentTimeMillis() + 5 * 60_000L).apply()
        FocusAccessibilityService.updateFilter()
        try { startActivity(launch) }
        catch (_: ActivityNotFoundException) {
            // When the launch fails, the grant is removed and updateFilter is called again, so a
            // failed launch leaves no five-minute window open.
            prefs.edit().remove("focus_grant_$pkg").apply()
            FocusAccessibilityService.updateFilter()
            Toast.makeText(this, "Couldn't open this app.", Toast.LENGTH_LONG).show()
            returnHome(); return
        } catch (_: SecurityException) {
            prefs.edit().remove("focus_grant_$pkg").apply()
            FocusAccessibilityService.updateFilter()
            Toast.makeText(this, "Couldn't open this app.", Toast.LENGTH_LONG).show()
            returnHome(); return
        }
        finish()
    }

    /**
     * Sends the user to the home screen instead of leaving the blocked app visible, using
     * FLAG_ACTIVITY_NEW_TASK because the home activity starts in its own task.
     */
    private fun returnHome() {
        try {
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Couldn't return to the home screen.", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(this, "Couldn't return to the home screen.", Toast.LENGTH_LONG).show()
        }
        // The prompt finishes even when the home screen could not be started.
        finish()
    }
}
