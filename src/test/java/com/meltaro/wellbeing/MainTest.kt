package com.meltaro.wellbeing

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The start, the tabs and the settings of MainActivity, as the launcher, widgets and reminder open it. */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val data = File(System.getProperty("wellbeing.data")!!)

    @Before
    fun testWork() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    private fun signIn() = WellbeingAccount.save(context, JSONObject().put("token", "t").put("email", "a@example.com"))

    private fun open(tab: String? = null): ActivityController<MainActivity> = signIn().let { Robolectric.buildActivity(
        MainActivity::class.java, Intent(context, MainActivity::class.java).apply { tab?.let { putExtra("open_tab", it) } }).setup() }

    private val ActivityController<MainActivity>.root: View get() = get().window.decorView

    private fun click(root: View, label: String) = find<Button>(root, label).performClick()

    /** Opens the app chooser behind label, searches for query, picks the first match and saves. */
    private fun choose(root: View, label: String, query: String) {
        click(root, label)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(query)
        val list = views(dialog.window!!.decorView).filterIsInstance<ListView>().single()
        list.performItemClick(null, 0, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun launcherStartOpensLoginWithoutAnAccountAndTheTabsWithOne() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val signedOut = Robolectric.buildActivity(launcher, launch).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)
        assertTrue(signedOut.isFinishing)

        signIn()
        val root = Robolectric.buildActivity(launcher, launch).setup().get().window.decorView
        println(texts(root).joinToString("\n"))
        assertTrue(texts(root).containsAll(listOf("Today", "Water", "Focus", "Choose tracked apps")))
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("wellbeing-sync-periodic").get().size)
    }

    @Test
    fun openTabPicksTheTabAtStartAndWhenBroughtForward() {
        val main = open("water")
        assertTrue(texts(main.root).contains("Add a glass"))
        // Android pauses the activity before it hands on the new intent, and resumes it after.
        main.pause().newIntent(Intent(context, MainActivity::class.java).putExtra("open_tab", "focus")).resume()
        assertTrue(texts(main.root).contains("Focus now"))
        assertFalse(texts(main.root).contains("Add a glass"))
    }

    @Test
    fun addingTwoGlassesShowsThemAgainstTheGoalAndTheWidgetAgrees() {
        val id = widgets.createWidget(WaterWidgetProvider::class.java, R.layout.widget_water)
        val main = open("water")
        click(main.root, "Add a glass")
        click(main.root, "Add a glass")
        assertTrue(texts(main.root).contains("2 / 8 glasses"))
        settle { widgetText(context, id, R.id.widget_value) == "2 / 8" }
        assertEquals("2 / 8", widgetText(context, id, R.id.widget_value))
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("wellbeing-sync-now").get().size)
    }

    @Test
    fun remindersSetTheAlarmAndAGoalOfZeroStopsThem() {
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        prefs.edit().putInt(WaterStore.GOAL, 1).apply()
        val main = open("water")
        find<Switch>(main.root, "Water reminders").isChecked = true
        assertNotNull(alarms.nextScheduledAlarm)
        assertFalse(texts(main.root).contains("Water reminders are off"))
        click(main.root, "−")
        assertEquals(0, WaterStore.goal(prefs))
        assertTrue(texts(main.root).contains("Set a goal to see water breaks"))
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun choosingTrackedAndBlockedAppsWritesThemAndTodayAndTheFocusWidgetFollow() {
        installApp(context, "com.example.chat", "Chat")
        installApp(context, "com.example.notes", "Notes")
        usageAccess(context, true)
        val usage = shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        usage.addEvent("com.example.chat", System.currentTimeMillis() - 20 * 60_000L, UsageEvents.Event.ACTIVITY_RESUMED)
        val focusWidget = widgets.createWidget(FocusWidgetProvider::class.java, R.layout.widget_focus)
        val main = open()
        assertTrue(texts(main.root).contains(UsageMath.duration(0)))

        choose(main.root, "Choose tracked apps", "cha")
        assertEquals(setOf("com.example.chat"), prefs.getStringSet("apps", null))
        assertTrue(texts(main.root).contains(UsageMath.duration(20 * 60_000L)))

        click(main.root, "Focus")
        find<Switch>(main.root, "I agree to focus blocking").isChecked = true
        find<Switch>(main.root, "Focus now").isChecked = true
        choose(main.root, "Choose apps to block", "notes")
        assertEquals(setOf("com.example.notes"), prefs.getStringSet("blocked_apps", null))
        assertTrue(texts(main.root).contains("1 app selected"))
        settle { widgetText(context, focusWidget, R.id.widget_detail).endsWith("1 app selected") }
        assertTrue(widgetText(context, focusWidget, R.id.widget_detail).endsWith("1 app selected"))
    }

    @Test
    fun themeChoiceChangesTheClockWidgetBackground() {
        val id = widgets.createWidget(WorldClockWidgetProvider::class.java, R.layout.widget_clock_stacked)
        val main = open()
        click(main.root, "Forest")
        assertEquals("forest", prefs.getString("theme", null))
        val background = widgets.getViewFor(id).findViewById<View>(R.id.clock_root)!!.background
        assertEquals(R.drawable.widget_clock_background_forest, shadowOf(background).createdFromResId)
    }

    @Test
    fun aNewerPublishedVersionIsOfferedItsDownloadCheckedAndDismissHidesIt() {
        File(data, "releases").mkdirs()
        File(data, "releases/version.properties").writeText("version_code=2\nversion_name=1.1\napk=wellbeing-1.1.apk\n")
        File(data, "releases/wellbeing-1.1.apk").writeText("not an APK")
        UpdateChecker.check(context)
        val main = open()
        assertTrue(texts(main.root).contains("Version 1.1 is available."))

        click(main.root, "Install update")
        settle { ShadowToast.getTextOfLatestToast() != "Downloading the update..." }
        assertEquals("Downloaded update is not a build of this app", ShadowToast.getTextOfLatestToast())

        click(main.root, "Not now")
        assertFalse(texts(main.root).contains("Version 1.1 is available."))
    }
}
