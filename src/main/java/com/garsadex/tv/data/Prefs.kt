/*
 * Stores the login details and player options in the "garsadex" SharedPreferences file. Each
 * property reads its key with a default and writes asynchronously through apply. loggedIn is
 * recomputed from the stored values on every access. clear removes user, pass and via_mac, which
 * turns loggedIn false while the server and the other options stay.
 */
package com.garsadex.tv.data

import android.content.Context
import android.content.SharedPreferences

/** Phiên đăng nhập (server/user/pass) + tùy chọn. Dùng SharedPreferences (không mã hóa). */
class Prefs(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("garsadex", Context.MODE_PRIVATE)

    /**
     * A missing key and a null read both become an empty string, so callers never see null.
     */
    var server: String
        get() = prefs.getString("server", "") ?: ""
        set(v) = prefs.edit().putString("server", v).apply()
    var username: String
        get() = prefs.getString("user", "") ?: ""
        set(v) = prefs.edit().putString("user", v).apply()
    var password: String
        get() = prefs.getString("pass", "") ?: ""
        set(v) = prefs.edit().putString("pass", v).apply()

    /** Mặc định "auto". */
    var playerMode: String
        get() = prefs.getString("player", "auto") ?: "auto"
        set(v) = prefs.edit().putString("player", v).apply()
    /**
     * The value is 0 until it has been set.
     */
    var aspect: Int
        get() = prefs.getInt("aspect", 0)
        set(v) = prefs.edit().putInt("aspect", v).apply()
    var subsOn: Boolean
        get() = prefs.getBoolean("subs_on", false)
        set(v) = prefs.edit().putBoolean("subs_on", v).apply()
    var subsLang: String
        get() = prefs.getString("subs_lang", "") ?: ""
        set(v) = prefs.edit().putString("subs_lang", v).apply()

    /** Kết nối qua portal MAC. */
    var viaMac: Boolean
        get() = prefs.getBoolean("via_mac", false)
        set(v) = prefs.edit().putBoolean("via_mac", v).apply()

    /** Mặc định bật. */
    var autoplay: Boolean
        get() = prefs.getBoolean("autoplay", true)
        set(v) = prefs.edit().putBoolean("autoplay", v).apply()

    /** Mốc đã cảnh báo "tài khoản sắp hết hạn". */
    var expWarned: String
        get() = prefs.getString("exp_warned", "") ?: ""
        set(v) = prefs.edit().putString("exp_warned", v).apply()

    /**
     * This needs all three values to be non-empty, so a login saved without a password still
     * counts as logged out.
     */
    val loggedIn get() = server.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()

    /** Quên phiên đăng nhập (giữ server và các tùy chọn). */
    fun clear() = prefs.edit().remove("user").remove("pass").remove("via_mac").apply()
}
