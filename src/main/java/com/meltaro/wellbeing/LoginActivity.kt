/*
 * Builds a sign-in screen in code and signs the user in either with a Google ID token from
 * Credential Manager or with a one-time code sent by email. Both paths end in finishLogin, which
 * stores the server's JSON response through WellbeingAccount, restores settings, opens
 * MainActivity and closes this screen. Network calls run on one background executor, so they queue
 * one after another, and UI changes go back to the main thread through runOnUiThread. setBusy
 * disables all three buttons while a request runs, and fail enables them again with a message.
 */
package com.meltaro.wellbeing

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executors
import org.json.JSONObject

class LoginActivity : Activity() {
    /**
     * One worker thread, so sign-in requests run one at a time in the order they were submitted;
     * it is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var emailInput: EditText? = null
    private var codeInput: EditText? = null
    private var googleButton: Button? = null
    private var sendCodeButton: Button? = null
    private var verifyButton: Button? = null
    private var status: TextView? = null
    /**
     * Email the last code was sent to; verifyEmailCode uses this rather than the current text of
     * the email field, so editing the field after sending does not change which address is
     * verified.
     */
    private var pendingEmail: String? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(40), dp(24), dp(32)); setBackgroundColor(BG) }
        page.addView(text("Sign in to meltaro wellbeing", 26, INK, true))
        space(page, 8)
        page.addView(text("Sign in so your daily wellbeing summary can be saved to your profile.", 14, MUTED, false))

        space(page, 24)
        googleButton = button("Continue with Google", LIME, BG).apply { setOnClickListener { signInWithGoogle() } }
        page.addView(googleButton)

        space(page, 20)
        page.addView(text("or sign in with email", 13, MUTED, false))
        space(page, 10)
        val emailPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(18)); setBackgroundColor(CARD) }
        emailInput = input("Email address", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        emailPanel.addView(emailInput)
        space(emailPanel, 12)
        sendCodeButton = button("Send login code", INK, BG).apply { setOnClickListener { requestEmailCode() } }
        emailPanel.addView(sendCodeButton)
        space(emailPanel, 12)
        codeInput = input("6-digit code", InputType.TYPE_CLASS_NUMBER)
        // Hidden until requestEmailCode succeeds, so a code cannot be entered before one has been
        // sent.
        codeInput!!.visibility = View.GONE
        emailPanel.addView(codeInput)
        space(emailPanel, 12)
        verifyButton = button("Verify and continue", LIME, BG).apply { visibility = View.GONE; setOnClickListener { verifyEmailCode() } }
        emailPanel.addView(verifyButton)
        page.addView(emailPanel)

        space(page, 20)
        status = text("", 14, MUTED, false)
        page.addView(status)

        // Wrapped in a ScrollView so the column can scroll when it is taller than the screen.
        val scroll = ScrollView(this).apply { setBackgroundColor(BG); addView(page) }
        setContentView(scroll)
    }

    override fun onDestroy() {
        // Tasks already queued still run after shutdown; only new submissions are refused.
        executor.shutdown()
        super.onDestroy()
    }

    private fun signInWithGoogle() {
        setBusy(true, "Opening Google sign-in...")
        val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // The callback runs on the main executor, so handleGoogleCredential and fail start on the
        // UI thread; the null argument passes no cancellation signal.
        CredentialManager.create(this).getCredentialAsync(
            this,
            request,
            null,
            ContextCompat.getMainExecutor(this),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(response: GetCredentialResponse) = handleGoogleCredential(response.credential)
                override fun onError(e: GetCredentialException) = fail("Google sign-in was cancelled or failed. ${e.message}")
            },
        )
    }

    private fun handleGoogleCredential(credential: Credential) {
        // Only a Google ID token credential is accepted; any other credential type ends with an
        // error message and enabled buttons.
        if (credential !is CustomCredential || GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL != credential.type) {
            fail("Unsupported sign-in credential.")
            return
        }
        val token = try {
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (e: Exception) {
            fail("Could not read the Google account.")
            return
        }
        setBusy(true, "Signing in...")
        // The token exchange runs off the main thread; finishLogin and fail each post their UI
        // changes back to it.
        executor.execute {
            try { finishLogin(WellbeingApi.googleLogin(token)) } catch (e: Exception) { fail(e.message) }
        }
    }

    private fun requestEmailCode() {
        val email = emailInput!!.text.toString().trim().lowercase()
        // A loose check: "a@b" passes, while "ab", "@b" and "a@" are rejected without any network
        // call.
        if (!email.contains("@") || email.startsWith("@") || email.endsWith("@")) {
            status!!.text = "Enter a valid email address."
            return
        }
        setBusy(true, "Sending code...")
        executor.execute {
            try {
                WellbeingApi.requestEmailCode(email)
                // Recorded only after the server call returns without throwing, so a failed send
                // leaves verifyEmailCode without an address.
                pendingEmail = email
                runOnUiThread {
                    setBusy(false, "We sent a 6-digit code to $email. It expires in 10 minutes.")
                    codeInput!!.visibility = View.VISIBLE
                    verifyButton!!.visibility = View.VISIBLE
                }
            } catch (e: Exception) { fail(e.message) }
        }
    }

    private fun verifyEmailCode() {
        val email = pendingEmail
        val code = codeInput!!.text.toString().trim()
        // Only the length of the code is checked here; a null pendingEmail means no code has been
        // sent yet.
        if (email == null || code.length != 6) {
            status!!.text = "Enter the 6-digit code from your email."
            return
        }
        setBusy(true, "Verifying...")
        executor.execute {
            try { finishLogin(WellbeingApi.verifyEmailCode(email, code)) } catch (e: Exception) { fail(e.message) }
        }
    }

    /**
     * Runs on the executor thread, so saving the account and restoring settings finish before the
     * UI thread starts MainActivity; finish removes this screen so Back does not return to
     * sign-in. When the settings can't be restored the account is not kept, so a later sync can't
     * overwrite the account's saved settings with this device's.
     */
    private fun finishLogin(response: JSONObject) {
        WellbeingAccount.save(this, response)
        try { WellbeingSettings.restoreAtLogin(this) } catch (e: Exception) { WellbeingAccount.clear(this); throw e }
        runOnUiThread {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Callable from the executor or the main thread because the update is posted with
     * runOnUiThread; a null message, such as from an exception without one, falls back to a
     * generic text.
     */
    private fun fail(message: String?) {
        runOnUiThread { setBusy(false, message ?: "Sign-in failed. Try again.") }
    }

    /**
     * Touches views, so it must run on the UI thread; all three buttons change together, so no
     * button can start a second request while one is in flight.
     */
    private fun setBusy(busy: Boolean, message: String) {
        googleButton!!.isEnabled = !busy
        sendCodeButton!!.isEnabled = !busy
        verifyButton!!.isEnabled = !busy
        status!!.text = message
    }

    private fun text(value: String, size: Int, color: Int, bold: Boolean) = TextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        gravity = Gravity.START
    }

    private fun button(value: String, background: Int, color: Int) = Button(this).apply {
        isAllCaps = false
        text = value
        setTextColor(color)
        setBackgroundColor(background)
    }

    private fun input(hint: String, inputType: Int) = EditText(this).apply {
        this.hint = hint
        this.inputType = inputType
        isSingleLine = true
        setTextColor(INK)
        setHintTextColor(MUTED)
    }

    private fun space(parent: LinearLayout, height: Int) {
        // An empty View used as a vertical gap of the given height in dp.
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel; at density
     * 2.75, 24 dp becomes 66 px.
     */
    private fun dp(value: Int) = Math.round(value * resources.displayMetrics.density)
    /**
     * Colours shared by the view helpers; BG is both the page background and the text colour on
     * buttons.
     */
    companion object {
        private val BG = Color.rgb(13, 19, 20)
        private val CARD = Color.rgb(25, 34, 34)
        private val INK = Color.rgb(241, 245, 232)
        private val MUTED = Color.rgb(157, 174, 164)
        private val LIME = Color.rgb(208, 245, 130)
    }
}
