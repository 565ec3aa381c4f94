/*
 * Handles the status broadcast from a PackageInstaller session and maps it onto Updater state. A
 * pending user action launches the system confirmation screen. Success and user abort both return
 * the updater to Idle. Any other status becomes a Failed state carrying a readable message.
 */
package com.garsadex.tv.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.garsadex.tv.data.Updater.St

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to STATUS_FAILURE, so it falls through to the generic failure
        // message.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra overload exists only from API 33; older releases
                // use the deprecated untyped call.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else
                    @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // NEW_TASK is required when starting an activity from a receiver context; the
                    // state goes to Idle once the screen opens, or to Failed if the launch throws.
                    runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onSuccess { Updater.setState(St.Idle) }
                        .onFailure { Updater.setState(St.Failed("Android didn't show the Install screen.")) }
                } else Updater.setState(St.Failed("Android didn't show the Install screen."))
            }
            // An aborted install is treated like success, so no error is shown.
            PackageInstaller.STATUS_SUCCESS,
            PackageInstaller.STATUS_FAILURE_ABORTED -> Updater.setState(St.Idle)
            else -> {
                // Falls back to the raw status code when the system supplies no message.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "error $status"
                val human = when (status) {
                    PackageInstaller.STATUS_FAILURE_CONFLICT,
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        "This update can't replace the GarsaDex on this device ($msg). Please uninstall GarsaDex and install it again from streamapp.example."
                    // The storage case omits the system message.
                    PackageInstaller.STATUS_FAILURE_STORAGE ->
                        "There isn't enough free space on this device for the update."
                    else -> "The update didn't install ($msg)."
                }
                Updater.setState(St.Failed(human))
            }
        }
    }
}
