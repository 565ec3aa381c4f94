/*
 * Keeps the app itself up to date from the panel. check asks cvupdate.php on
 * BuildConfig.DEFAULT_SERVER (like the MAC lookup, it needs no sign-in) for the newest build,
 * {"version_code", "version_name", "apk"}; a build is newer when its version_code is above
 * BuildConfig.VERSION_CODE. downloadAndInstall streams that APK into a PackageInstaller session,
 * and the session's result comes back to UpdateReceiver, which sets the state. "Later" keeps an
 * update from being offered again at start until the user checks by hand (forgetLater).
 * state, available and laterCode are Compose state, so the prompt and the account screen follow
 * them.
 */
package com.garsadex.tv.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garsadex.tv.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Updater {
    sealed class St {
        object Idle : St()
        object Downloading : St()
        /** Handed to Android; UpdateReceiver reports how it ended. */
        object Installing : St()
        data class Failed(val msg: String) : St()
    }

    /** A build the panel offers; name is shown ("GarsaDex 0.7.0"), apk is its download URL. */
    data class Info(val code: Int, val name: String, val apk: String)

    // Read through state and written through setState (UpdateReceiver calls it).
    private var st: St by mutableStateOf(St.Idle)
    val state: St get() = st
    /** The newer build the last check found, or null. */
    var available: Info? by mutableStateOf(null); private set
    /** Version code put off with "Later" (0 = none): the prompt does not offer it. */
    var laterCode by mutableIntStateOf(0); private set

    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("updater", Context.MODE_PRIVATE)
        laterCode = prefs!!.getInt("later", 0)
    }

    fun setState(s: St) { st = s }

    /** The build newer than this one, or null when there is none or the panel can't be asked. */
    suspend fun check(): Info? = withContext(Dispatchers.IO) {
        val info = try {
            val c = URL(BuildConfig.DEFAULT_SERVER.trimEnd('/') + "/cvupdate.php").openConnection() as HttpURLConnection
            c.connectTimeout = 10000; c.readTimeout = 20000
            c.setRequestProperty("User-Agent", "GarsaDex/1.0")
            try {
                val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                Info(j.optInt("version_code"), j.optString("version_name"), j.optString("apk"))
            } finally { c.disconnect() }
        } catch (_: Exception) { null }
        info?.takeIf { it.code > BuildConfig.VERSION_CODE && it.apk.isNotEmpty() }.also { available = it }
    }

    /** "Later" on the prompt: this build is not offered again until forgetLater. */
    fun later() {
        val code = available?.code ?: return
        laterCode = code; prefs?.edit()?.putInt("later", code)?.apply()
    }

    /** A check by hand found an update: offer it again. */
    fun forgetLater() { laterCode = 0; prefs?.edit()?.remove("later")?.apply() }

    /** Downloads the available build into an install session and commits it; Android then asks
     *  the user to confirm (UpdateReceiver opens that screen). */
    suspend fun downloadAndInstall(ctx: Context) {
        val info = available ?: check() ?: return
        st = St.Downloading
        val installer = ctx.packageManager.packageInstaller
        var id = -1
        try {
            withContext(Dispatchers.IO) {
                id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                installer.openSession(id).use { s ->
                    val c = URL(info.apk).openConnection() as HttpURLConnection
                    c.connectTimeout = 10000; c.readTimeout = 60000
                    c.setRequestProperty("User-Agent", "GarsaDex/1.0")
                    try {
                        if (c.responseCode != 200) throw XtreamException("Server answered ${c.responseCode}")
                        s.openWrite("garsadex.apk", 0, c.contentLengthLong).use { out ->
                            c.inputStream.use { it.copyTo(out) }
                            s.fsync(out)
                        }
                    } finally { c.disconnect() }
                    // The installer fills the status into this intent, so it must be mutable from
                    // Android 12 on.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, UpdateReceiver::class.java), flags)
                    st = St.Installing
                    s.commit(pi.intentSender)
                }
            }
        } catch (e: Exception) {
            if (id >= 0) runCatching { installer.abandonSession(id) }
            st = St.Failed("The update didn't download (${e.message}). Check your internet and try again.")
        }
    }
}
