/*
 * Holds the city catalogue, turns a widget's saved choice into a (label, zone id) pair, formats
 * times, and arms or cancels the one-minute tick that the widget provider's receiver handles. Many
 * labels share one zone id, so a lookup by zone id returns the first label listed for that zone.
 * scheduleNextMinute and cancelTick both go through tickIntent, so a cancel matches the alarm that
 * was set and each new schedule replaces the pending one. The tick lands just after each
 * wall-clock minute boundary, and the provider calls scheduleNextMinute again after rendering to
 * keep the chain going.
 */
package com.meltaro.wellbeing

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

object WorldClocks {
    /**
     * The provider's onReceive matches this exact string to tell a tick from the standard widget
     * broadcasts.
     */
    const val ACTION_TICK = "com.meltaro.wellbeing.WORLD_CLOCK_TICK"

    /** Selectable cities as (label, IANA zone id). */
    val CITIES = arrayOf(
        arrayOf("Nairobi, Kenya", "Africa/Nairobi"), arrayOf("Berlin, Germany", "Europe/Berlin"),
        arrayOf("Hamburg, Germany", "Europe/Berlin"),
        arrayOf("Munich, Germany", "Europe/Berlin"), arrayOf("Cologne, Germany", "Europe/Berlin"),
        arrayOf("Frankfurt am Main, Germany", "Europe/Berlin"), arrayOf("Stuttgart, Germany", "Europe/Berlin"),
        arrayOf("Dusseldorf, Germany", "Europe/Berlin"), arrayOf("Dortmund, Germany", "Europe/Berlin"),
        arrayOf("Essen, Germany", "Europe/Berlin"), arrayOf("Leipzig, Germany", "Europe/Berlin"),
        arrayOf("Bremen, Germany", "Europe/Berlin"), arrayOf("Dresden, Germany", "Europe/Berlin"),
        arrayOf("Hanover, Germany", "Europe/Berlin"), arrayOf("Nuremberg, Germany", "Europe/Berlin"),
        arrayOf("Duisburg, Germany", "Europe/Berlin"), arrayOf("Bochum, Germany", "Europe/Berlin"),
        arrayOf("Wuppertal, Germany", "Europe/Berlin"), arrayOf("Bielefeld, Germany", "Europe/Berlin"),
        arrayOf("Bonn, Germany", "Europe/Berlin"), arrayOf("Munster, Germany", "Europe/Berlin"),
        arrayOf("Karlsruhe, Germany", "Europe/Berlin"), arrayOf("Mannheim, Germany", "Europe/Berlin"),
        arrayOf("Augsburg, Germany", "Europe/Berlin"), arrayOf("Wiesbaden, Germany", "Europe/Berlin"),
        arrayOf("Gelsenkirchen, Germany", "Europe/Berlin"), arrayOf("Monchengladbach, Germany", "Europe/Berlin"),
        arrayOf("Braunschweig, Germany", "Europe/Berlin"), arrayOf("Kiel, Germany", "Europe/Berlin"),
        arrayOf("Aachen, Germany", "Europe/Berlin"), arrayOf("Halle, Germany", "Europe/Berlin"),
        arrayOf("Magdeburg, Germany", "Europe/Berlin"), arrayOf("Freiburg, Germany", "Europe/Berlin"),
        arrayOf("Krefeld, Germany", "Europe/Berlin"), arrayOf("Lubeck, Germany", "Europe/Berlin"),
        arrayOf("Oberhausen, Germany", "Europe/Berlin"), arrayOf("Erfurt, Germany", "Europe/Berlin"),
        arrayOf("Mainz, Germany", "Europe/Berlin"), arrayOf("Rostock, Germany", "Europe/Berlin"),
        arrayOf("Kassel, Germany", "Europe/Berlin"), arrayOf("Hagen, Germany", "Europe/Berlin"),
        arrayOf("Potsdam, Germany", "Europe/Berlin"), arrayOf("Saarbrucken, Germany", "Europe/Berlin"),
        arrayOf("Hamm, Germany", "Europe/Berlin"), arrayOf("Ludwigshafen, Germany", "Europe/Berlin"),
        arrayOf("Oldenburg, Germany", "Europe/Berlin"), arrayOf("Leverkusen, Germany", "Europe/Berlin"),
        arrayOf("Osnabruck, Germany", "Europe/Berlin"), arrayOf("Solingen, Germany", "Europe/Berlin"),
        arrayOf("Heidelberg, Germany", "Europe/Berlin"), arrayOf("Herne, Germany", "Europe/Berlin"),
        arrayOf("Neuss, Germany", "Europe/Berlin"), arrayOf("Darmstadt, Germany", "Europe/Berlin"),
        arrayOf("Regensburg, Germany", "Europe/Berlin"), arrayOf("Ingolstadt, Germany", "Europe/Berlin"),
        arrayOf("Wurzburg, Germany", "Europe/Berlin"), arrayOf("Wolfsburg, Germany", "Europe/Berlin"),
        arrayOf("Ulm, Germany", "Europe/Berlin"), arrayOf("Gottingen, Germany", "Europe/Berlin"),
        arrayOf("Offenbach, Germany", "Europe/Berlin"), arrayOf("Heilbronn, Germany", "Europe/Berlin"),
        arrayOf("Pforzheim, Germany", "Europe/Berlin"), arrayOf("Gera, Germany", "Europe/Berlin"),
        arrayOf("Bottrop, Germany", "Europe/Berlin"), arrayOf("Trier, Germany", "Europe/Berlin"),
        arrayOf("Recklinghausen, Germany", "Europe/Berlin"), arrayOf("Reutlingen, Germany", "Europe/Berlin"),
        arrayOf("Bergisch Gladbach, Germany", "Europe/Berlin"), arrayOf("Remscheid, Germany", "Europe/Berlin"),
        arrayOf("Jena, Germany", "Europe/Berlin"), arrayOf("Erlangen, Germany", "Europe/Berlin"),
        arrayOf("Moers, Germany", "Europe/Berlin"), arrayOf("Siegen, Germany", "Europe/Berlin"),
        arrayOf("Hildesheim, Germany", "Europe/Berlin"), arrayOf("Salzgitter, Germany", "Europe/Berlin"),
        arrayOf("Cottbus, Germany", "Europe/Berlin"), arrayOf("Kaiserslautern, Germany", "Europe/Berlin"),
        arrayOf("Furth, Germany", "Europe/Berlin"), arrayOf("Gutersloh, Germany", "Europe/Berlin"),
        arrayOf("Schwerin, Germany", "Europe/Berlin"), arrayOf("Witten, Germany", "Europe/Berlin"),
        arrayOf("Tubingen, Germany", "Europe/Berlin"), arrayOf("Bremerhaven, Germany", "Europe/Berlin"),
        arrayOf("Zwickau, Germany", "Europe/Berlin"), arrayOf("Marl, Germany", "Europe/Berlin"),
        arrayOf("Worms, Germany", "Europe/Berlin"),
        arrayOf("Kampala, Uganda", "Africa/Kampala"), arrayOf("Dar es Salaam, Tanzania", "Africa/Dar_es_Salaam"),
        arrayOf("Lagos, Nigeria", "Africa/Lagos"), arrayOf("Johannesburg, South Africa", "Africa/Johannesburg"),
        arrayOf("Cairo, Egypt", "Africa/Cairo"), arrayOf("London, UK", "Europe/London"),
        arrayOf("Paris, France", "Europe/Paris"), arrayOf("Dubai, UAE", "Asia/Dubai"),
        arrayOf("Kolkata, India", "Asia/Kolkata"), arrayOf("Singapore", "Asia/Singapore"),
        arrayOf("Tokyo, Japan", "Asia/Tokyo"), arrayOf("Sydney, Australia", "Australia/Sydney"),
        arrayOf("New York, USA", "America/New_York"), arrayOf("Los Angeles, USA", "America/Los_Angeles"),
        arrayOf("Sao Paulo, Brazil", "America/Sao_Paulo")
    )

    // Default city per slot.
    val DEFAULT_CITIES = arrayOf("Nairobi, Kenya", "Berlin, Germany")

    // Saved value may be a city label or a zone id; unknown values fall back to the slot's default.
    fun city(prefs: SharedPreferences, widgetId: Int, slot: Int): Array<String> {
        // A missing key yields the slot's default label; slot must be 0 or 1, because
        // DEFAULT_CITIES has two entries and any other index throws.
        val saved = prefs.getString("clock_${widgetId}_$slot", DEFAULT_CITIES[slot])
        // Label match is tried before zone-id match, so a saved "Europe/Berlin" resolves to the
        // first entry with that zone, "Berlin, Germany".
        return CITIES.firstOrNull { it[0] == saved } ?: CITIES.firstOrNull { it[1] == saved }
            ?: find(DEFAULT_CITIES[slot])
    }

    /**
     * Looks up by label only; an unknown name returns the first entry, Nairobi.
     */
    fun find(name: String) = CITIES.firstOrNull { it[0] == name } ?: CITIES[0]
    /**
     * Zero-padded 24-hour text, e.g. 7:05 gives "07:05"; Locale.US keeps the digits ASCII on any
     * device locale.
     */
    fun clockText(time: ZonedDateTime) = String.format(Locale.US, "%02d:%02d", time.hour, time.minute)
    /**
     * ZoneId.of throws on an unknown id, so callers pass ids taken from CITIES.
     */
    fun now(zoneId: String): ZonedDateTime = ZonedDateTime.now(ZoneId.of(zoneId))

    fun scheduleNextMinute(context: Context) {
        // Rounds down to the current minute, adds one minute and 300 ms: at 1,000,030,500 ms,
        // 16667 + 1 = 16668 minutes gives 1,000,080,000, so the alarm is set for 1,000,080,300,
        // just past the boundary, and the render reads the new minute.
        val nextMinute = (System.currentTimeMillis() / 60_000L + 1L) * 60_000L + 300L
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = tickIntent(context)
        // canScheduleExactAlarms exists only from API 31, so older devices always take the exact
        // branch. An inexact alarm may arrive late and show a stale minute until then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
            // Without exact-alarm access, fall back to an inexact alarm.
            alarms.set(AlarmManager.RTC, nextMinute, intent)
        } else {
            // RTC does not wake the device; a tick due while it sleeps is delivered when it next
            // wakes.
            alarms.setExact(AlarmManager.RTC, nextMinute, intent)
        }
    }

    fun cancelTick(context: Context) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancel finds the alarm by an equal PendingIntent, which tickIntent rebuilds with the
        // same request code and intent.
        alarms.cancel(tickIntent(context))
    }

    /**
     * Request code 0, the explicit provider component and the fixed action make every call return
     * the same PendingIntent; FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
     */
    private fun tickIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, WorldClockWidgetProvider::class.java).setAction(ACTION_TICK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
