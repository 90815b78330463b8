/*
 * Keeps the signed-in account that the server returned: its token, which every account call
 * sends, and its email.
 */
package com.meltaro.wellbeing

import android.content.Context
import org.json.JSONObject

object WellbeingAccount {
    fun save(context: Context, response: JSONObject) {
        prefs(context).edit()
            .putString("account_token", response.getString("token"))
            .putString("account_email", response.optString("email"))
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove("account_token").remove("account_email").apply()
    }

    fun token(context: Context): String? = prefs(context).getString("account_token", null)

    fun email(context: Context): String? = prefs(context).getString("account_email", null)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
}
