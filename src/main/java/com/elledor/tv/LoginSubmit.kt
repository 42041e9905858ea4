/*
 * Submits the TV login dialog: it sends the typed credentials through the activity's runtime, and
 * on success clears the password, closes the dialog, redraws the screen and moves focus to the
 * connect button; on failure it shows an error text in the dialog.
 */
package com.elledor.tv

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.elledor.app.vpn.VpnControlClient

internal suspend fun submitLogin(
    activity: TvActivity,
    login: EditText,
    password: EditText,
    dialog: AlertDialog,
    error: TextView,
    submit: Button,
) {
    try {
        activity.runtime.login(login.text.toString(), password.text.toString())
        password.text.clear()
        dialog.dismiss()
        activity.render()
        activity.connectButton.requestFocus()
    } catch (e: Exception) {
        // Prefers the detail carried by the API error and falls back to the exception message,
        // which may be null.
        val detail = (e as? VpnControlClient.ApiException)?.detail ?: e.message
        error.text = TvRuntime.errorText(detail)
    } finally {
        // Runs after success and failure alike, so the button is usable again whichever way the
        // attempt ends.
        submit.isEnabled = true
    }
}
