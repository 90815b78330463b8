package com.meltaro.wellbeing

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** Sign-in, settings, sync and the update check against the stub server (see README). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
    private val data = File(System.getProperty("wellbeing.data")!!)
    private val email = "user${System.nanoTime()}@example.com"

    private fun mailedCode(address: String) = File(data, "mail/$address").readText().trim()

    /** An account made on the server beforehand, with settings saved from another device. */
    private fun accountWithSettings(address: String, settings: JSONObject) {
        WellbeingApi.requestEmailCode(address)
        val token = WellbeingApi.verifyEmailCode(address, mailedCode(address)).getString("token")
        WellbeingApi.saveSettings(token, settings)
    }

    private fun assertOpensMain(login: Activity) {
        settle { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun emailCodeSignInRestoresTheAccountsSettingsAndOpensMain() {
        accountWithSettings(email, JSONObject().put("theme", "forest").put("water_goal", 5).put("water_reminders", true)
            .put("apps", JSONArray(listOf("a.b"))))
        val widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WaterWidgetProvider::class.java, R.layout.widget_water)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val root = login.window.decorView
        find<EditText>(root, "Email address").setText(email)
        find<Button>(root, "Send login code").performClick()
        settle { texts(root).any { it.startsWith("We sent a 6-digit code") } }
        find<EditText>(root, "6-digit code").setText(mailedCode(email))
        find<Button>(root, "Verify and continue").performClick()
        assertOpensMain(login)
        assertEquals(email, WellbeingAccount.email(context))
        assertEquals("forest", prefs.getString("theme", null))
        assertEquals(5, WaterStore.goal(prefs))
        assertEquals(setOf("a.b"), prefs.getStringSet("apps", null))
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
        assertEquals(WaterReminders.ACTION, shadowOf(alarm!!.operation).savedIntent.action)
        settle { widgetText(context, widget, R.id.widget_value) == "0 / 5" }
        assertEquals("0 / 5", widgetText(context, widget, R.id.widget_value))
    }

    @Test
    fun emailFormRefusesABadAddressAShortCodeAndAWrongCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val root = login.window.decorView
        val email = find<EditText>(root, "Email address")
        email.setText("ab")
        find<Button>(root, "Send login code").performClick()
        assertTrue(texts(root).contains("Enter a valid email address."))
        email.setText(this.email)
        find<Button>(root, "Send login code").performClick()
        settle { texts(root).any { it.startsWith("We sent a 6-digit code") } }
        val code = find<EditText>(root, "6-digit code")
        code.setText("12345")
        find<Button>(root, "Verify and continue").performClick()
        assertTrue(texts(root).contains("Enter the 6-digit code from your email."))
        code.setText(if (mailedCode(this.email) == "000000") "111111" else "000000")
        find<Button>(root, "Verify and continue").performClick()
        settle { texts(root).contains("That code is not right.") }
        assertTrue(texts(root).contains("That code is not right."))
        // The right code, but the account's saved settings can't be read: no account is kept.
        File(data, "accounts/" + URLEncoder.encode(this.email, "UTF-8")).apply { mkdirs() }.resolve("settings.json").writeText("{")
        code.setText(mailedCode(this.email))
        find<Button>(root, "Verify and continue").performClick()
        settle { texts(root).contains("Server error.") }
        assertTrue(texts(root).contains("Server error."))
        assertEquals(null, WellbeingAccount.token(context))
    }

    @Test
    fun googleSignInGoesThroughTheStandInToMain() {
        accountWithSettings(email, JSONObject().put("theme", "light"))
        shadowOf(AccountManager.get(context)).addAccount(Account(email, "com.google"))
        // Robolectric's framework credential service answers nothing; a device without one makes
        // Credential Manager load the provider that the manifest names, the stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        find<Button>(login.window.decorView, "Continue with Google").performClick()
        assertOpensMain(login)
        assertEquals(email, WellbeingAccount.email(context))
        assertEquals("light", prefs.getString("theme", null))
    }

    @Test
    fun syncWorkerStoresTodaysSummaryAndSettingsAndThePublishedVersion() {
        WellbeingApi.requestEmailCode(email)
        val account = WellbeingApi.verifyEmailCode(email, mailedCode(email))
        WellbeingAccount.save(context, account)
        prefs.edit().putInt("water_goal", 8).putInt("water_${WaterStore.today()}", 2).putString("theme", "amoled").apply()
        File(data, "releases").mkdirs()
        File(data, "releases/version.properties").writeText("version_code=2\nversion_name=1.1\napk=wellbeing-1.1.apk\n")

        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        WellbeingWork.enqueueNow(context)
        val work = WorkManager.getInstance(context)
        val id = work.getWorkInfosForUniqueWork("wellbeing-sync-now").get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(id).get()!!.state)

        val folder = File(data, "accounts/" + URLEncoder.encode(email, "UTF-8"))
        val summary = JSONObject(File(folder, "summaries/${WaterStore.today()}.json").readText())
        assertEquals(2, summary.getInt("water_count"))
        assertEquals(8, summary.getInt("water_goal"))
        assertEquals("amoled", WellbeingApi.settings(account.getString("token")).getString("theme"))
        assertEquals(2, UpdateChecker.latestCode(context))
        assertEquals("1.1", UpdateChecker.latestName(context))
        assertTrue(UpdateChecker.apkUrl(context).endsWith("/apk/wellbeing-1.1.apk"))
    }
}
