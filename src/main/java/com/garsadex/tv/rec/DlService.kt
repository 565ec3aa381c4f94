/*
 * The download service for offline titles, and the status text it shows while it waits.
 */
package com.garsadex.tv.rec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.garsadex.tv.R
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Xtream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

/*
 * Defines a status text saying downloads wait while a screen is in use.
 */
private const val WAIT = "Paused while the screen is in use"

/**
 * Background downloader for offline titles. Fetches the file into the shared
 * Downloads/ folder in 64 KB chunks as they arrive, encrypting each chunk with
 * the title's own key before it is written, so cleartext never touches storage.
 * It pauses itself while Rec says the download doesn't fit and retries when the
 * link drops. Resume is an HTTP Range request continuing the cipher from the
 * bytes already on disk; only a cancel or a removed row throws the file away.
 */
class DlService : Service() {

    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Downloads.init(this)
        Recordings.init(this)
        note("Downloading…")
        if (worker == null || !worker!!.isAlive) {
            worker = Thread({
                locks(true)
                try {
                    while (true) {
                        val d = Downloads.next() ?: break
                        runCatching { fetch(d) }.onFailure {
                            Downloads.update(d.key) { cur -> cur.copy(state = "fail", note = it.message ?: "error") }
                        }
                    }
                } finally {
                    Rec.dlConnected = false
                    locks(false)
                    main.post {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE)
                        else @Suppress("DEPRECATION") stopForeground(true)
                        stopSelf()
                    }
                }
            }, "downloads").also { it.start() }
        }
        return START_NOT_STICKY
    }

    private fun note(text: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("dl") == null) {
            nm.createNotificationChannel(NotificationChannel("dl", "Downloads", NotificationManager.IMPORTANCE_LOW))
        }
        val n = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "dl") else Notification.Builder(this))
            .setContentTitle("GarsaDex").setContentText(text).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTE_ID, n)
    }

    private fun locks(on: Boolean) {
        runCatching {
            if (on) {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garsadex:dl").apply {
                    setReferenceCounted(false); acquire(12 * 60 * 60 * 1000L)
                }
                val w = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                wifi = w.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "garsadex:dl").apply {
                    setReferenceCounted(false); acquire()
                }
            } else {
                wake?.release(); wake = null
                wifi?.release(); wifi = null
            }
        }
    }

    private fun fetch(start: Download) {
        val key = start.key
        cancelKey = null
        // Downloads go in a folder beside the target volume's recording directory.
        val vol = Rec.target(this)
        val dir = File(vol.dir.parentFile ?: vol.dir, "Downloads")
        dir.mkdirs()
        // Reuse the file path already on the row while its folder still exists; otherwise name it <key>.cvd.
        val out = if (start.path.isNotEmpty() && File(start.path).parentFile?.exists() == true) File(start.path)
                  else File(dir, "$key.cvd")
        Downloads.update(key) { it.copy(state = "dl", path = out.path, note = "") }

        val url = url(this, start)
        val buf = ByteArray(64 * 1024)
        fun gone() = cancelKey == key || Downloads.get(key) == null
        fun paused() = Downloads.get(key)?.state == "pause"             // the user paused it: keep the file

        retry@ while (true) {
            var tries = 0
            while (!gone() && !paused()) {
                // Pause (without spending a try) while the download doesn't fit.
                if (!Rec.downloadFits()) {
                    Downloads.update(key, Downloads.get(key)?.note == WAIT) {
                        it.copy(note = WAIT)
                    }
                    main.post { note("Download paused: the screen is in use") }
                    Thread.sleep(3000); continue
                }
                val resume = out.length()
                var con: HttpURLConnection? = null
                try {
                    con = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15000; readTimeout = 30000
                        setRequestProperty("User-Agent", "GarsaDex/1.0")
                        if (resume > 0) setRequestProperty("Range", "bytes=$resume-")   // server-side resume
                    }
                    val code = con.responseCode
                    if (code == 403 || code == 404) {            // not ready on the server - retrying can't help
                        Downloads.update(key) { it.copy(state = "fail", note = "This title isn't ready to download yet") }
                        return
                    }
                    if (code == 416) { finish(key, out); return }
                    if (code != 200 && code != 206) throw IOException("the server answered $code")
                    // A full answer to a resume request starts the file over.
                    if (code == 200 && resume > 0) RandomAccessFile(out, "rw").use { it.setLength(0) }
                    val got = if (code == 200 && resume > 0) 0L else resume
                    val known = con.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                    val total = if (known > 0) got + known else 0L
                    // Make sure it's actually going to fit before burning the link.
                    if (total > 0 && total - got > ((out.parentFile?.usableSpace ?: 0L) - Rec.MIN_FREE)) {
                        Downloads.update(key) { it.copy(state = "fail", total = total, note = "Not enough space (needs ${Rec.gb(total - got)})") }
                        return
                    }
                    Downloads.update(key) { it.copy(total = total, bytes = got, note = "") }
                    Rec.dlConnected = true
                    val d = Downloads.get(key) ?: return
                    // Start the cipher at the resume offset.
                    val xc = Crypt.at(d.k, d.iv, got)
                    val ins = con.inputStream
                    var done = got; var lastTick = 0L; var lastSaved = 0L
                    FileOutputStream(out, true).use { fos ->
                        while (true) {
                            if (gone() || paused() || !Rec.downloadFits()) break      // stay put; resumes later
                            val n = ins.read(buf); if (n < 0) break
                            xc.update(buf, 0, n, buf, 0)                  // encrypt in place
                            fos.write(buf, 0, n); done += n
                            val now = System.currentTimeMillis()
                            if (now - lastTick > 2000) {
                                lastTick = now
                                val savedRecently = now - lastSaved < 5000; if (!savedRecently) lastSaved = now
                                val sofar = done
                                Downloads.update(key, savedRecently) { it.copy(bytes = sofar) }
                                val pct = if (total > 0) " ${sofar * 100 / total}%" else ""
                                main.post { note("Downloading: ${d.title}$pct") }
                            }
                        }
                    }
                    Rec.dlConnected = false
                    if (gone()) { out.delete(); return }                   // deleted mid-flight: nothing left behind
                    Downloads.update(key) { it.copy(bytes = done) }
                    if (paused()) return
                    if (total > 0 && done >= total) { finish(key, out); return }
                    // Incomplete, or size unknown while it doesn't fit: resume from the new length with fresh tries.
                    if (total > 0 || !Rec.downloadFits()) continue@retry
                    finish(key, out); return
                } catch (e: Exception) {
                    Rec.dlConnected = false
                    if (gone()) { out.delete(); return }
                    // A genuine connection error spends a try; the pause above doesn't.
                    if (++tries > 20) { Downloads.update(key) { it.copy(state = "fail", note = "Stopped: ${e.message}") }; return }
                    Downloads.update(key) { it.copy(note = "Connection lost - trying again") }
                    Thread.sleep(5000)
                } finally {
                    Rec.dlConnected = false
                    runCatching { con?.disconnect() }
                }
            }
            if (gone()) out.delete()                                  // cancel landed mid-wait
            return
        }
    }

    private fun finish(key: String, file: File) {
        val nowSec = System.currentTimeMillis() / 1000
        Downloads.update(key) { it.copy(state = "done", total = file.length(), bytes = file.length(), doneAt = nowSec, note = "") }
    }

    companion object {
        private const val NOTE_ID = 4712
        @Volatile private var worker: Thread? = null
        @Volatile var cancelKey: String? = null

        /** Start (already running? no-op) the service if there's anything to do. */
        fun kick(ctx: Context) {
            Downloads.init(ctx)
            if (!Downloads.pending()) return
            val i = Intent(ctx, DlService::class.java)
            runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i) }
        }

        /** Track + queue a title for download, or return an error reason. */
        fun add(ctx: Context, d: Download): String? {
            // Space is checked on the target volume.
            val vol = Rec.target(ctx)
            if (vol.free < Rec.MIN_FREE * 2) return "Not enough space on ${vol.label} (${Rec.gb(vol.free)} free)."
            val (k, iv) = Crypt.newKey()
            val row = d.copy(state = "queue", added = System.currentTimeMillis() / 1000, k = k, iv = iv)
            if (!Downloads.add(row)) return null
            kick(ctx)
            return null
        }

        /** Queue every item; returns the first refusal (e.g. too little space), or null. */
        fun start(ctx: Context, items: List<Download>): String? =
            items.map { add(ctx, it) }.firstOrNull { it != null }

        fun cancel(key: String) { cancelKey = key; Downloads.remove(key) }

        /** The worker skips a paused row and stops fetching it, keeping its file for resume. */
        fun pause(key: String) { Downloads.update(key) { it.copy(state = "pause", note = "Paused") } }

        fun resume(ctx: Context, key: String) {
            Downloads.update(key) { it.copy(state = "queue", note = "") }
            kick(ctx)
        }

        fun url(ctx: Context, d: Download): String {
            val p = Prefs(ctx)
            val x = Xtream(p.server, p.username, p.password)
            return if (d.episode) x.episodeUrl(d.vodId, d.ext) else x.movieUrl(d.vodId, d.ext)
        }

        /** Probe the true file size behind a download: >0 bytes, 0 unknown (let it run), -1 not ready (a user answer). */
        fun size(ctx: Context, d: Download): Long = runCatching {
            val con = URL(url(ctx, d)).openConnection() as HttpURLConnection
            con.connectTimeout = 10000; con.readTimeout = 15000
            con.setRequestProperty("User-Agent", "GarsaDex/1.0")
            con.setRequestProperty("Range", "bytes=0-0")
            try {
                when (con.responseCode) {
                    200 -> con.getHeaderField("Content-Length")?.toLongOrNull() ?: 0L
                    206 -> con.getHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: 0L
                    403, 404 -> -1L
                    else -> 0L
                }
            } finally { runCatching { con.disconnect() } }
        }.getOrDefault(0L)
    }
}
