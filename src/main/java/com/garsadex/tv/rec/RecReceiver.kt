/*
 * Receiver entry point that initialises Recordings once per broadcast, then branches on the intent
 * action into the Rec and DlService calls.
 */
package com.garsadex.tv.rec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garsadex.tv.data.Recordings

/** Starts a recording on [ACTION]; any other broadcast rearms all recordings and kicks the download service. */
class RecReceiver : BroadcastReceiver() {
    companion object { const val ACTION = "com.garsadex.tv.REC_START" }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Runs before the action check, so both branches see Recordings initialised.
        Recordings.init(ctx)
        when (intent.action) {
            // A start broadcast without a "key" string extra is dropped silently.
            ACTION -> intent.getStringExtra("key")?.let { Rec.startNow(ctx, it) }
            else -> {
                Rec.rearmAll(ctx, true)
                runCatching { DlService.kick(ctx) }      // failures starting the service are ignored
            }
        }
    }
}
