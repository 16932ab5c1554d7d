/*
 * Turns the package installer's status broadcast into one outcome on the app's updater: a
 * confirmation screen, success, a signing-key failure, or another failure.
 */
package com.branonix.mobile.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.branonix.mobile.BranonixApp

/** Receives the installer's completion broadcast. */
class UpdateReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val app = context.applicationContext as BranonixApp
    // A broadcast without a status extra defaults to STATUS_FAILURE and falls through to the last
    // branch.
    when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // Needs confirmation: open the system install screen.
        val confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        // A receiver's context is not an activity, so the confirmation screen needs
        // FLAG_ACTIVITY_NEW_TASK to start; without an intent extra the updater hears nothing.
        if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      PackageInstaller.STATUS_SUCCESS -> app.updater.installed()
      // Both statuses report the same signing-key message.
      PackageInstaller.STATUS_FAILURE_CONFLICT,
      PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> app.updater.failed(
        "This update was built with a different signing key, so Android won't install it over this app."
      )
      else -> {
        // Report the installer's own message when it gives one.
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        app.updater.failed(
          when {
            // When the installer gives no message, any remaining status is reported as cancelled.
            msg != null -> "Update didn't install: " + msg
            else -> "Update was cancelled."
          }
        )
      }
    }
  }
}
