/*
 * Talks to the app's server with JSON over HTTP. Every call blocks, so callers run it off the main
 * thread. A refused request throws an IOException carrying the server's own error message.
 */
package com.meltaro.wellbeing

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object WellbeingApi {
    /** The server's base address, one setting: the system property "wellbeing.server" or this machine. */
    val BASE_URL: String = System.getProperty("wellbeing.server") ?: "http://localhost:8787"

    @Throws(IOException::class)
    fun requestEmailCode(email: String): JSONObject =
        call("POST", "/auth/email/request", null, JSONObject().put("email", email))

    @Throws(IOException::class)
    fun verifyEmailCode(email: String, code: String): JSONObject =
        call("POST", "/auth/email/verify", null, JSONObject().put("email", email).put("code", code))

    @Throws(IOException::class)
    fun googleLogin(idToken: String): JSONObject =
        call("POST", "/auth/google", null, JSONObject().put("id_token", idToken))

    @Throws(IOException::class)
    fun appVersion(): JSONObject = call("GET", "/version", null, null)

    @Throws(IOException::class)
    fun settings(token: String): JSONObject = call("GET", "/settings", token, null).getJSONObject("settings")

    @Throws(IOException::class)
    fun saveSettings(token: String, settings: JSONObject) {
        call("PUT", "/settings", token, JSONObject().put("settings", settings))
    }

    @Throws(IOException::class)
    fun uploadSummary(token: String, summary: JSONObject) {
        call("POST", "/summary", token, summary)
    }

    private fun call(method: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (!ok) throw IOException(json.optString("error", "Server error ${connection.responseCode}"))
            return json
        } finally {
            connection.disconnect()
        }
    }
}
