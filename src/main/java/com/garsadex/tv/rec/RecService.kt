/*
 * Runs scheduled recordings as a foreground service, with one worker thread per recording key.
 * onStartCommand starts a Job for a waiting or recording entry, and its thread runs record. record
 * waits for the start time, claims a connection slot through claimScreen, picks a target file and
 * streams the live channel into it, reconnecting until three minutes past the end. The companion's
 * jobs map is shared by every thread. afterJob always runs on the main thread and either refreshes
 * the notification or drops the locks and stops the service once the map is empty.
 */
package com.garsadex.tv.rec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.garsadex.tv.LivePlayer
import com.garsadex.tv.R
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Recording
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Xtream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Foreground service that records scheduled shows. Holds a wake lock and a wifi lock while
 * jobs run and writes straight to the target volume. Connection errors are noted and the
 * stream is retried.
 */
class RecService : Service() {

    /**
     * The stop flag is volatile because stop() and the disk-space check set it from other threads
     * while the worker loops read it.
     */
    private class Job(val key: String) { @Volatile var stop = false }

    /**
     * Worker threads post every notification and service-lifecycle change through this main-thread
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Recordings.init(this)
        // This is called on every start, so the service goes foreground at once even when no job
        // is started.
        goForeground("Getting ready to record…")
        val key = intent?.getStringExtra("key")
        // A repeat start for a key already in jobs does nothing, so each key has at most one
        // thread.
        if (key != null && !jobs.containsKey(key)) {
            val r = Recordings.get(key)
            // An entry already in "rec" is taken up again, and record appends to its existing
            // file.
            if (r != null && (r.state == "wait" || r.state == "rec")) {
                val j = Job(key)
                jobs[key] = j
                locks(true)
                Thread({
                    runCatching { record(j) }.onFailure { e ->
                        Recordings.update(key) {
                            // A thread that throws still counts as done if it wrote more than 512
                            // KB, which is 524,288 bytes. For example, 600 KB written before an
                            // error gives "done" with the error as the note.
                            it.copy(state = if (it.bytes > 512 * 1024) "done" else "fail",
                                note = "Stopped: ${e.message}")
                        }
                    }
                    // The key is removed before afterJob is posted, so afterJob sees the updated
                    // map.
                    jobs.remove(key)
                    main.post { afterJob() }
                }, "rec-$key").start()
            }
        }
        // If no job is running or was just started, afterJob stops the service right away.
        if (jobs.isEmpty()) main.post { afterJob() }
        return START_NOT_STICKY
    }

    private fun afterJob() {
        if (jobs.isNotEmpty()) {
            goForeground(noteText()); return
        }
        locks(false)
        // The notification is removed as well as leaving the foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
        stopSelf()
    }

    private fun noteText(): String {
        val list = Recordings.active()
        // The count comes from Recordings.active(), not from the jobs map.
        return when (val n = list.size) {
            0 -> "Waiting to record…"
            1 -> "Recording: ${list[0].title} (${list[0].chName})"
            else -> "Recording $n shows"
        }
    }

    private fun goForeground(text: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, with low importance so the notification stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("rec") == null) {
            nm.createNotificationChannel(NotificationChannel("rec", "Recordings", NotificationManager.IMPORTANCE_LOW))
        }
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "rec") else Notification.Builder(this)
        val note = b.setContentTitle("GarsaDex").setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTE_ID, note)
    }

    /**
     * runCatching swallows any lock failure. The null checks make a repeated call with true do
     * nothing, and because the locks are not reference-counted, one release frees each. The wake
     * lock expires after 12 × 3600 × 1000 = 43,200,000 ms.
     */
    private fun locks(on: Boolean) = runCatching {
        if (on) {
            if (wake == null) {
                wake = (getSystemService(POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garsadex:rec").apply {
                        setReferenceCounted(false); acquire(12 * 3600 * 1000L) }
            }
            if (wifi == null) {
                wifi = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "garsadex:rec").apply {
                        setReferenceCounted(false); acquire() }
            }
        } else { wake?.release(); wake = null; wifi?.release(); wifi = null }
    }

    /**
     * This returns seconds, the same unit as r.start and r.end, which is why start is multiplied
     * by 1000 for Date.
     */
    private fun now() = System.currentTimeMillis() / 1000

    /** One recording: wait out the clock, fit on the screen, stream onto the volume. */
    private fun record(j: Job) {
        val r0 = Recordings.get(j.key) ?: return
        // Wait until a minute before the start time.
        while (!j.stop && now() < r0.start - Rec.PRE && Recordings.get(j.key) != null) Thread.sleep(1000)
        // If the job was stopped or the entry deleted while waiting, the entry is removed rather
        // than marked.
        if (j.stop || Recordings.get(j.key) == null) { Recordings.remove(j.key); return }

        // Claim a connection slot; ask the viewer if the player holds the last one.
        if (!claimScreen(r0)) {
            Recordings.update(j.key) { it.copy(state = "skip", note = "Skipped: the screen was in use") }
            return
        }

        // Target file: reuse on retry.
        val volume = Rec.target(this)
        val file: File
        // The saved path is reused whenever its folder still exists. The stream is opened in
        // append mode, so a retry continues the same file.
        if (r0.path.isNotEmpty() && File(r0.path).parentFile?.exists() == true) {
            file = File(r0.path)
        } else {
            volume.dir.mkdirs()
            val stamp = SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US)
                .format(Date(r0.start * 1000))
            // Characters not allowed in file names become spaces, runs of whitespace collapse, and
            // the name is cut to 120 characters. For example, "News: 7/8" becomes "News 7 8".
            val base = "$stamp ${r0.chName} - ${r0.title}".replace(Regex("[\\\\/:*?\"<>|]"), " ")
                .replace(Regex("\\s+"), " ").trim().take(120)
            file = File(volume.dir, "$base.ts")
        }
        Recordings.update(j.key) { it.copy(state = "rec", path = file.path, note = "") }
        main.post { goForeground(noteText()) }

        // Give the download engine up to four seconds to make room for this connection.
        var waited = 0
        // This polls 40 times at 100 ms, four seconds in all, then goes ahead whether or not room
        // was made.
        while (Rec.dlConnected && !Rec.downloadFits() && waited < 40) { Thread.sleep(100); waited++ }

        // The entry is re-read because it was updated above.
        val r = Recordings.get(j.key) ?: return
        val prefs = Prefs(this)
        val url = Xtream(prefs.server, prefs.username, prefs.password).liveUrl(r.chId)
        val endSec = r.end + Rec.POST          // keep recording three minutes past the scheduled end
        // The count starts from the existing file length, so bytes from earlier attempts count
        // toward the total.
        var bytes = file.length()
        var diskFull = false
        var lastSaved = 0L
        var lastCommit = 0L
        var note = ""

        val buf = ByteArray(64 * 1024)
        FileOutputStream(file, true).use { out ->
            while (!j.stop && now() < endSec) {
                var conn: HttpURLConnection? = null
                try {
                    conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10_000; readTimeout = 20_000
                        setRequestProperty("User-Agent", "GarsaDex/1.0")
                    }
                    if (conn.responseCode != 200) throw IOException("the server answered ${conn.responseCode}")
                    val inp = conn.inputStream
                    while (!j.stop && now() < endSec) {
                        val n = inp.read(buf)
                        // When the server ends the stream, the inner loop breaks and the outer
                        // loop reconnects after a pause.
                        if (n < 0) break
                        out.write(buf, 0, n)
                        bytes += n
                        val now = System.currentTimeMillis()
                        if (now - lastCommit > 5_000) {
                            // lastSaved only moves forward after 20 s, so the second argument is
                            // false on about one commit in four and true on the rest. With commits
                            // at 0, 5, 10, 15 and 20 s, only 0 and 20 pass false.
                            val savedRecently = now - lastSaved < 20_000
                            if (!savedRecently) lastSaved = now
                            lastCommit = now
                            val b = bytes
                            Recordings.update(j.key, savedRecently) { it.copy(bytes = b) }
                            // Stop when less than 300 MB is left on the drive.
                            if ((file.parentFile?.usableSpace ?: Long.MAX_VALUE) < Rec.MIN_FREE) {
                                diskFull = true; j.stop = true
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The error is kept for the final note, and the outer loop tries again.
                    note = e.message ?: "connection lost"
                } finally {
                    runCatching { conn?.disconnect() }
                }
                // Wait before reconnecting.
                if (!j.stop && now() < endSec) Thread.sleep(3_000)
            }
        }

        // This uses the same 512 KB threshold as the failure path in onStartCommand.
        val ok = bytes > 512 * 1024
        val reason = when {
            diskFull -> "The drive is full - stopped early"
            !ok -> "Nothing was saved" + if (note.isNotEmpty()) " ($note)" else ""
            // This compares against the scheduled end, not the three-minute extension.
            now() < r.end -> "Stopped early"
            else -> ""
        }
        Recordings.update(j.key) {
            it.copy(state = if (ok) "done" else "fail", bytes = bytes, note = reason)
        }
        // A failed recording's file is deleted only when it is empty.
        if (!ok) runCatching { if (file.length() == 0L) file.delete() }
    }

    private fun claimScreen(r: Recording): Boolean {
        val cap = Recordings.maxConn
        // A cap of zero or less means no limit.
        if (cap <= 0) return true
        val others = Recordings.active().count { it.key != r.key }
        if (others >= cap) return false
        val watching = Rec.watching
        // With cap 2, one other recording and no viewer, 1 + 0 < 2 passes, and since 1 + 1 >= 2
        // the player is stopped unless it is full screen. With a viewer, 1 + 1 < 2 fails and the
        // viewer is asked.
        if (others + (if (watching) 1 else 0) < cap) {
            if (others + 1 >= cap) main.post { if (!LivePlayer.inFullScreen) LivePlayer.stop() }
            return true
        }
        // If no askViewer callback is set, the recording goes ahead.
        val ask = Rec.askViewer ?: return true
        val latch = java.util.concurrent.CountDownLatch(1)
        var decision = true
        main.post { ask(r) { decision = it; latch.countDown() } }
        // After 45 s without an answer, decision keeps its default of true.
        latch.await(45, java.util.concurrent.TimeUnit.SECONDS)
        if (decision) Thread.sleep(1500)   // let the player let go of its socket
        return decision
    }

    companion object {
        private const val NOTE_ID = 4711
        /**
         * The map lives in the companion, so running and stop work without a service instance.
         */
        private val jobs = ConcurrentHashMap<String, Job>()
        fun running(key: String) = jobs.containsKey(key)
        fun stop(key: String) { jobs[key]?.stop = true }
    }
}
