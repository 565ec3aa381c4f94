/*
 * Schedules and manages recordings. schedule checks the plan's screen cap against overlapping
 * recordings and the free space on the target volume, saves the recording as waiting, and arms an
 * alarm that reaches RecService through RecReceiver. Screen use is shared through volatile flags
 * and Recordings.maxConn, which downloads also consult. rearmAll rebuilds alarms and restarts or
 * closes out recordings after a restart or boot. Volumes come from the app's external files dirs,
 * and the user's choice is kept in the "recordings" preferences.
 */
package com.garsadex.tv.rec

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment

import com.garsadex.tv.data.Recording
import com.garsadex.tv.data.Recordings

import java.io.File
import java.util.Locale

object Rec {
    const val PRE = 60L   // start recording this many seconds before the show's start
    const val POST = 180L // go on this many seconds past the show's end
    const val MIN_FREE = 300L * 1024 * 1024 // scheduling needs twice this much free space
    @Volatile var dlConnected = false // true while a download holds a connection
    @Volatile var watching = false // counts as a screen in use while set
    @Volatile var previewing = false // counts as a screen in use while set
    @Volatile var askViewer: ((Recording, (Boolean) -> Unit) -> Unit)? = null // asks the viewer about a recording and reports the answer

    /** True if another download is allowed to connect right now, given recordings hold screens. */
    fun downloadFits(): Boolean {
        val plan = Recordings.maxConn
        if (plan <= 0) return true // unknown / no cap
        // Example: with plan 2, one active recording and nobody watching, 1+0+1 = 2 fits. With
        // someone watching, the count is 3 and the download does not fit.
        val held = Recordings.active().size + (if (watching || previewing) 1 else 0) + 1 // +1 = the download itself
        return held <= plan
    }
    /** True if active recordings already use every screen the plan allows. */
    fun noSpareScreen(): Boolean {
        val plan = Recordings.maxConn
        // A zero or negative maxConn means no cap, so this returns false.
        return plan > 0 && Recordings.active().size >= plan
    }

    data class Vol(val dir: File, val label: String, val removable: Boolean) {
        /**
         * If the folder does not exist yet, the parent is measured instead. Any error reports 0
         * free.
         */
        val free: Long get() = try { val d = if (dir.exists()) dir else dir.parentFile ?: dir; d.usableSpace } catch (_: Throwable) { 0L }
    }

    /** Every place recordings can go: the box's own storage, plus each USB drive / SD card that's inserted. */
    fun volumes(ctx: Context): List<Vol> {
        val out = mutableListOf<Vol>()
        var extra = 0
        // Index 0 is the primary storage and is never treated as removable. Unmounted entries are
        // skipped before they take a drive number.
        ctx.getExternalFilesDirs(null).filterNotNull().forEachIndexed { i, d ->
            val state = try { Environment.getExternalStorageState(d) } catch (_: Throwable) { Environment.MEDIA_MOUNTED }
            if (state != Environment.MEDIA_MOUNTED) return@forEachIndexed
            val removable = i > 0 && try { Environment.isExternalStorageRemovable(d) } catch (_: Throwable) { true }
            // number of the mounted extra drive, used to tell several of them apart
            val n = if (i == 0) 0 else ++extra
            val label = when {
                i == 0 -> "This box"
                n <= 1 -> "USB drive / SD card"
                else -> "USB drive / SD card ${n}"
            }
            out.add(Vol(File(d, "Recordings"), label, removable))
        }
        return out
    }

    /** The destination the user picked, or, if none picked (or it vanished), the best available: the first removable drive with room, else the box. */
    fun target(ctx: Context): Vol {
        val vols = volumes(ctx)
        val pref = ctx.getSharedPreferences("recordings", Context.MODE_PRIVATE).getString("dir", "") ?: ""
        // A saved path wins only if that volume is mounted right now.
        vols.firstOrNull { it.dir.path == pref }?.let { return it }
        // auto: prefer an external drive that has room, fall back to the box
        return vols.firstOrNull { it.removable && it.free > 2048L * 1024 * 1024 } ?: vols.firstOrNull() ?: Vol(File(ctx.filesDir, "Recordings"), "This box", false)
    }

    fun choose(ctx: Context, v: Vol) {
        // target matches this path exactly.
        ctx.getSharedPreferences("recordings", Context.MODE_PRIVATE).edit().putString("dir", v.dir.path).apply()
    }

    fun gb(b: Long): String = when {
        // From 1 GiB up the value shows one decimal, so 1610612736 gives 1.5 GB. Below that it
        // truncates to whole MB.
        b >= 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f GB", b / (1024.0 * 1024 * 1024))
        else -> "${b shr 20} MB"
    }

    /**
     * Decide whether [r] can be recorded. Returns null if it is scheduled (or could not be added),
     * or a short human reason if not. Two limits:
     *  1. connection cap — the plan allows N screens; if waiting and active recordings that
     *     overlap [r] already number N, refuse.
     *  2. storage — the chosen drive needs at least twice [MIN_FREE] free.
     */
    fun schedule(ctx: Context, r: Recording): String? {
        val plan = Recordings.maxConn
        if (plan > 0) {
            val pending = Recordings.waiting() + Recordings.active()
            val overlapping = pending.filter { o ->
                val os = o.start - PRE
                val oe = o.end + POST
                val ns = r.start - PRE
                val ne = r.end + POST
                os < ne && ns < oe
            }
            if (overlapping.size >= plan) {
                // The reason names only the first clashing recording.
                val clash = overlapping.first()
                return "Your plan allows $plan screen${if (plan == 1) "" else "s"}, and “${clash.title}” is already recording then."
            }
        }
        val vol = target(ctx)
        // This requires 600 MB free on the chosen volume.
        if (vol.free < MIN_FREE * 2) {
            return "Not enough space on ${vol.label} (${gb(vol.free)} free)."
        }
        // The alarm is armed only if the add succeeds, but null is returned either way.
        if (Recordings.add(r.copy(state = "wait"))) arm(ctx, r.key, r.start)
        return null
    }

    fun cancel(ctx: Context, key: String) {
        val r = Recordings.get(key) ?: return
        alarms(ctx).cancel(pi(ctx, key))
        RecService.stop(key)
        // A recording in progress keeps its entry after being stopped. Any other state is removed.
        if (r.state != "rec") Recordings.remove(key)
    }

    private fun alarms(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pi(ctx: Context, key: String): PendingIntent {
        val i = Intent(ctx, RecReceiver::class.java).setAction(RecReceiver.ACTION).putExtra("key", key)
        // The key's hashCode is the request code and the key rides in the extra. So each recording
        // gets its own PendingIntent, which FLAG_UPDATE_CURRENT refreshes and cancel can match.
        return PendingIntent.getBroadcast(ctx, key.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
    }

    private fun arm(ctx: Context, key: String, start: Long) {
        // start is in epoch seconds, while alarms take milliseconds.
        val whenMs = (start - PRE) * 1000
        if (whenMs <= System.currentTimeMillis() + 5000) { startNow(ctx, key); return } // it's already time
        val a = alarms(ctx)
        val p = pi(ctx, key)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !a.canScheduleExactAlarms()) {
            a.setWindow(AlarmManager.RTC_WAKEUP, whenMs - 10 * 60 * 1000L, 10 * 60 * 1000L, p) // inexact: some time in the ten minutes before
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            a.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, p)
        } else {
            a.setExact(AlarmManager.RTC_WAKEUP, whenMs, p)
        }
    }

    fun startNow(ctx: Context, key: String) {
        val i = Intent(ctx, RecService::class.java).putExtra("key", key)
        try {
            // API 26+ needs startForegroundService. Failures are swallowed, so the caller gets no
            // signal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
        } catch (_: Throwable) {}
    }

    /** Requeue waiting recordings, pick up interrupted ones, fail any that's already too late. */
    fun rearmAll(ctx: Context, fromBoot: Boolean = false) {
        // Recording times are compared in epoch seconds.
        val now = System.currentTimeMillis() / 1000
        for (r in Recordings.all()) {
            when {
                r.state == "wait" -> {
                    // A waiting recording whose padded end has passed is marked failed. After
                    // boot, one already due gets a short alarm instead of an immediate start.
                    if (r.end + POST <= now) Recordings.update(r.key) { it.copy(state = "fail", note = "Missed: the box was off or the app was closed") }
                    else if (fromBoot && r.start - PRE <= now) armSoon(ctx, r.key)
                    else arm(ctx, r.key, r.start)
                }
                // A recording marked "rec" whose service is not running was interrupted.
                r.state == "rec" && !RecService.running(r.key) -> {
                    // Inside the padded window it resumes, through an alarm after boot and at once
                    // otherwise. Past the window, more than 512 KB saved counts as done.
                    if (r.end + POST > now) { if (fromBoot) armSoon(ctx, r.key) else startNow(ctx, r.key) }
                    else Recordings.update(r.key) { it.copy(state = if (it.bytes > 512 * 1024) "done" else "fail", note = if (it.bytes > 512 * 1024) "Stopped early (the box was off for part of it)" else "Nothing was saved") }
                }
                else -> {}
            }
        }
    }

    private fun armSoon(ctx: Context, key: String) {
        val a = alarms(ctx)
        val t = System.currentTimeMillis() + 8000 // fires about eight seconds from now
        // This uses the same permission split as arm, but the fallback is a plain set, which the
        // system may defer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !a.canScheduleExactAlarms()) a.set(AlarmManager.RTC_WAKEUP, t, pi(ctx, key))
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) a.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi(ctx, key))
        else a.setExact(AlarmManager.RTC_WAKEUP, t, pi(ctx, key))
    }
}
