/*
 * Saves the last uncaught exception, with device details and a stack trace cut to 14 lines, to the
 * private "crash" preferences, then lets the earlier handler run. take reads the entry and deletes
 * it, so each crash is reported once.
 */
package com.garsadex.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/** Captures uncaught exceptions to SharedPreferences; take() returns the last one and clears it. */
object CrashLog {
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                // Keep only the first 14 lines of the stack trace.
                val short = e.stackTraceToString().lines().take(14).joinToString("\n")
                val msg = "GarsaDex ${BuildConfig.VERSION_NAME} on ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})\n$short"
                val p: SharedPreferences = app.getSharedPreferences("crash", Context.MODE_PRIVATE)
                // commit writes synchronously, so the entry is on disk before the earlier handler
                // runs and the process may end. runCatching keeps a failed write from skipping
                // that handler.
                p.edit().putString("last", msg).commit()
            }
            previous?.uncaughtException(thread, e)
        }
    }

    fun take(ctx: Context): String? {
        val p = ctx.getSharedPreferences("crash", Context.MODE_PRIVATE)
        val s = p.getString("last", null)
        if (s != null) p.edit().remove("last").apply()
        return s
    }
}
