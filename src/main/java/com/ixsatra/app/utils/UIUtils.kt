/*
 * Shared helpers for dialogs, snackbars and view visibility, several of which lead back to
 * resetAndAuthenticate. showReauthDialog and showEnvSwitchAlert both reset local data and restart
 * sign-in when the user confirms. openAuthUrl prompts only when a link names a server other than
 * the stored one. showSnackbar, showEnvSwitchAlert and openAuthUrl each set
 * SyncUtils.pendingAuthUrl to null first.
 */
package com.ixsatra.app.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.data.Selected
import com.google.android.material.snackbar.Snackbar

class UIUtils {

    /**
     * Receives the text typed into showInputDialog's field when its OK button is pressed; pressing
     * Cancel makes no call.
     */
    interface OnAlertInputListener{
        fun onInputEntered(input: String)
    }

    companion object{
        fun hideIfEmpty(textView: TextView){
            textView.visibility = if (textView.text.isEmpty()) View.GONE else View.VISIBLE
        }

        /**
         * Status 0 maps to light grey; any other value, such as 1 or -1, maps to light blue.
         */
        fun getStatusColor(status: Int): Int
        {
            return if (status == 0) FAApplication.getContext().getColor(R.color.lightGrey)
            else FAApplication.getContext().getColor(R.color.lightBlue)
        }

        fun showInputDialog(context: Context?, stringsId:Int, listener: OnAlertInputListener)
        {
            // Without a selected job or a context, no dialog is shown and the listener is never
            // called.
            if (Selected.selectedJob == null) return
            if (context == null) return

            // The string array holds the title at index 0 and the message at index 1, with
            // optional cancel and OK labels at 2 and 3. A two-item array uses the default cancel
            // and OK labels.
            val strings = context.resources.getStringArray(stringsId)

            val cancelButton =
                if (strings.size > 2) strings[2] else context.getString(R.string.cancel)
            val okButton =
                if (strings.size > 3) strings[3] else context.getString(R.string.ok)

            val builder = AlertDialog.Builder(context)
            builder.setTitle(strings[0])
            builder.setMessage(strings[1])


            val inflater = LayoutInflater.from(context)
            val dialogLayout = inflater.inflate(R.layout.alert_input, null)
            val editText = dialogLayout.findViewById<EditText>(R.id.alert_input)

            builder.setView(dialogLayout)

            builder.setPositiveButton(okButton) { _, _ ->
                val inputText = editText.text.toString()
                listener.onInputEntered(inputText)
            }

            builder.setNegativeButton(cancelButton, null)

            val alertDialog = builder.create()
            // Asks for the keyboard to appear as soon as the dialog opens.
            alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            alertDialog.show()
        }
        fun showReauthDialog(context: Context, authUrl: String) {
            // The positive button's color is set after show, because the dialog's buttons exist
            // only once it is shown. Cancel just dismisses the dialog.
            android.app.AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.session_expired)
                .setMessage(R.string.session_expired_message)
                .setPositiveButton(R.string.sign_in) { _, _ ->
                    resetAndAuthenticate(authUrl)
                }
                .setNegativeButton(R.string.session_expired_cancel, null)
                .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED)
        }

        fun showSnackbar(context: Context){
            SyncUtils.pendingAuthUrl=null
            val snackbar = Snackbar.make((context as Activity)
            .findViewById(android.R.id.content),
                    context.getString(R.string.snackbar_online_message),
                     6000).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )).apply { this.duration = Snackbar.LENGTH_LONG }
            snackbar.show()
        }

        fun showEnvSwitchAlert(context: Context, authUrl: String) {
            SyncUtils.pendingAuthUrl=null
            val bodyTemplate = FAApplication.getContext().
            getString(R.string.switch_env_alert_message)
            val body = String.format(bodyTemplate, authUrl.removePrefix("https://").removeSuffix("/")
            )
            AlertDialog.Builder(context)
                .setTitle(R.string.switch_account_alert_title)
                .setMessage(body)
                .setPositiveButton(R.string.switch_button) { _, _ ->
                    resetAndAuthenticate(authUrl)
                }
                .setNegativeButton(R.string.switch_env_alert_cancel, null)
                .show()
        }

        /**
         * A link naming another auth server while signed out asks, as when signed in, before the
         * sign-in screen loads that server's page; the job list offers no switch after the sign-in.
         */
        fun openAuthUrl(activity: Activity, authUrl: String?) {
            SyncUtils.pendingAuthUrl=null
            // A null link, or one naming the stored server, does nothing beyond clearing the
            // pending value.
            if (authUrl != null && authUrl != FAApplication.getSettings().authUrl) showEnvSwitchAlert(activity, authUrl)
        }

        fun toVisibility(visible: Boolean): Int {
            // false gives GONE, not INVISIBLE, so the view also gives up its layout space.
            return if (visible) {View.VISIBLE} else {View.GONE}
        }
    }
}
