/*
 * Builds a MAC-shaped device identifier and asks the configured server which account it is bound
 * to. get hashes the Android ID, or a random seed kept in preferences when that ID is unusable,
 * and memoizes the result; lookup sends the identifier and maps the HTTP status and JSON body onto
 * a Result.
 */
package com.garsadex.tv.data

import android.content.Context
import com.garsadex.tv.BuildConfig
import android.provider.Settings
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DeviceMac {
    private var cached: String? = null

    /** Stable pseudo-MAC for this device, memoized. */
    fun get(ctx: Context): String {
        cached?.let { return it }
        val aid = runCatching { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()
        // A missing, blank or this exact ANDROID_ID falls back to a UUID created once and stored
        // under dev_seed, which keeps the value stable across restarts.
        val seed: String = if (aid.isNullOrBlank() || aid == "9774d56d682e549c") {
            val p = ctx.getSharedPreferences("garsadex", Context.MODE_PRIVATE)
            p.getString("dev_seed", null) ?: UUID.randomUUID().toString().also { p.edit().putString("dev_seed", it).apply() }
        } else aid
        val h = MessageDigest.getInstance("SHA-256").digest(("garsadex:$seed").toByteArray())
        // Four digest bytes in uppercase hex after the fixed prefix give six octets, e.g.
        // CA:B0:1F:00:A3:7C.
        val mac = "CA:B0:" + (0..3).joinToString(":") { "%02X".format(h[it]) }
        cached = mac
        return mac
    }

    sealed class Result {
        data class Found(val username: String, val password: String) : Result()
        object Wait : Result()
        data class Expired(val exp: Long) : Result()
        object Disabled : Result()
        object Unknown : Result()
        data class Error(val msg: String) : Result()
    }

    /** Asks the server for the account bound to this MAC. */
    suspend fun lookup(mac: String): Result = withContext(Dispatchers.IO) {
        var c: HttpURLConnection? = null
        try {
            val url = BuildConfig.DEFAULT_SERVER.trimEnd('/') + "/cvmac.php?mac=$mac"
            c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 20000
                setRequestProperty("User-Agent", "GarsaDex/1.0")
            }
            val code = c.responseCode
            // Error bodies are read too, so the error field below can still be checked.
            val stream = if (code < 400) c.inputStream else c.errorStream
            val body = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            val j = runCatching { JSONObject(body) }.getOrNull()
            when {
                // Order matters: 404 and 429 are decided before any error field, and that field is
                // checked for every other status.
                code == 200 && j != null && j.optString("username").isNotEmpty() ->
                    Result.Found(j.getString("username"), j.getString("password"))
                code == 404 -> Result.Unknown
                code == 429 -> Result.Wait
                j != null && j.optString("error") == "expired" -> Result.Expired(j.optLong("exp"))
                j != null && j.optString("error") == "disabled" -> Result.Disabled
                else -> Result.Error("Server answered $code")
            }
        } catch (e: Exception) {
            // Any failure, including a bad URL or an I/O error, gets this fixed message.
            Result.Error("Cannot reach the server. Check your internet.")
        } finally {
            c?.disconnect()
        }
    }
}
