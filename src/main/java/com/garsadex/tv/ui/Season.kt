/*
 * Holds the app's one seasonal theme as Compose observable state, drawn from a fixed table of
 * looks or a built-in "custom" look. init loads the animation flag, then either a test key read
 * from a file in the external files directory or the theme JSON cached in preferences. apply
 * checks incoming theme JSON, drops it once its end time has passed, prefixes a relative image
 * path with a base, sets the state and caches the JSON. The UI reads key, greeting, image, look()
 * and effect(), and expireCheck clears a theme whose end has passed. init must run before apply,
 * or there are no preferences to cache into and no test key.
 */
package com.garsadex.tv.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import java.io.File

object Season {
    /**
     * Fixed colours, effect name, greeting and background colours for one theme; flag and badge
     * are optional extras.
     */
    class Look(
        val name: String,
        val accent: Color,
        val selected: Color,
        val effect: String,
        val palette: List<Color>,
        val greeting: String,
        val bg: List<Color>,
        val flag: String? = null,
        val badge: String = "",
    )

    /**
     * A linked map keeps insertion order, so iteration follows this table; its keys are the only
     * values besides "custom" that apply accepts.
     */
    val LOOKS: Map<String, Look> = linkedMapOf(
        "christmas" to Look("Christmas", Color(0xFFFFD54F), Color(0xFF1B5E20), "snow",
            listOf(Color(0xFFFF5252), Color(0xFF69F0AE), Color(0xFFFFD740), Color(0xFF40C4FF)), "Merry Christmas from StreamBay!",
            listOf(Color(0xFF0B2A17), Color(0xFF07160D), Color(0xFF2A0707)), badge = "hat"),
        "newyear" to Look("New Year", Color(0xFFFFD700), Color(0xFF283593), "fireworks",
            listOf(Color(0xFFFFD700), Color(0xFFFF4081), Color(0xFF40C4FF), Color(0xFF69F0AE), Color(0xFFFFFFFF)), "Happy New Year from StreamBay!",
            listOf(Color(0xFF0A1030), Color(0xFF05060F), Color(0xFF120A24)), badge = "\uD83C\uDF86"),
        "valentine" to Look("Valentine's Day", Color(0xFFFF8FB1), Color(0xFF880E4F), "hearts",
            listOf(Color(0xFFFF4081), Color(0xFFFF8FB1), Color(0xFFE91E63)), "Happy Valentine's Day!",
            listOf(Color(0xFF2A0614), Color(0xFF14030A), Color(0xFF2A0A1A)), badge = "\u2764"),
        "easter" to Look("Easter", Color(0xFFFFF59D), Color(0xFF6A1B9A), "petals",
            listOf(Color(0xFFF8BBD0), Color(0xFFFFF59D), Color(0xFFB2EBF2), Color(0xFFC5E1A5), Color(0xFFD1C4E9)), "Happy Easter from StreamBay!",
            listOf(Color(0xFF1E0F2E), Color(0xFF0E0A18), Color(0xFF0F2422)), badge = "\uD83D\uDC23"),
        "carnival" to Look("Carnival", Color(0xFFFFEB3B), Color(0xFFC2185B), "confetti",
            listOf(Color(0xFFFF1744), Color(0xFFFFEA00), Color(0xFF00E5FF), Color(0xFF76FF03), Color(0xFFD500F9), Color(0xFFFF9100)), "Happy Carnival! Play mas!",
            listOf(Color(0xFF2E0730), Color(0xFF120414), Color(0xFF301405)), badge = "\uD83C\uDFAD"),
        "emancipation" to Look("Emancipation Day", Color(0xFFFFD600), Color(0xFF1B5E20), "rays",
            listOf(Color(0xFFFFD600), Color(0xFFE53935), Color(0xFF43A047)), "Happy Emancipation Day!",
            listOf(Color(0xFF231905), Color(0xFF0D0A04), Color(0xFF07200D)), badge = "\u270A\uD83C\uDFFE"),   // ✊🏾
        "halloween" to Look("Halloween", Color(0xFFFF9800), Color(0xFF4A148C), "leaves",
            listOf(Color(0xFFFF9800), Color(0xFFFF6D00), Color(0xFF8D6E63), Color(0xFFFFC107)), "Happy Halloween!",
            listOf(Color(0xFF1F0C2E), Color(0xFF0B0510), Color(0xFF2A1405)), badge = "\uD83C\uDF83"),
        // Per-island Independence Day looks.
        "ind_jm" to ind("Jamaica", "jm", Color(0xFFFED100), Color(0xFF007A2E), listOf(Color(0xFF009B3A), Color(0xFFFED100), Color(0xFF000000))),
        "ind_tt" to ind("Trinidad and Tobago", "tt", Color(0xFFFF6B6B), Color(0xFF9E0E1E), listOf(Color(0xFFCE1126), Color(0xFFFFFFFF), Color(0xFF000000))),
        "ind_bb" to ind("Barbados", "bb", Color(0xFFFFC726), Color(0xFF00267F), listOf(Color(0xFF00267F), Color(0xFFFFC726), Color(0xFF000000))),
        "ind_gy" to ind("Guyana", "gy", Color(0xFFFCD116), Color(0xFF00662A), listOf(Color(0xFF009E49), Color(0xFFFCD116), Color(0xFFCE1126), Color(0xFFFFFFFF))),
        "ind_gd" to ind("Grenada", "gd", Color(0xFFFCD116), Color(0xFF006B52), listOf(Color(0xFFCE1126), Color(0xFFFCD116), Color(0xFF007A5E))),
        "ind_ht" to ind("Haiti", "ht", Color(0xFF8FB4FF), Color(0xFF00209F), listOf(Color(0xFF00209F), Color(0xFFD21034), Color(0xFFFFFFFF))),
        "ind_vc" to ind("St Vincent and the Grenadines", "vc", Color(0xFFFCD022), Color(0xFF005A9C), listOf(Color(0xFF0072C6), Color(0xFFFCD022), Color(0xFF009E60))),
        "ind_lc" to ind("Saint Lucia", "lc", Color(0xFFFCD116), Color(0xFF005A8C), listOf(Color(0xFF65CFFF), Color(0xFFFCD116), Color(0xFF000000), Color(0xFFFFFFFF))),
    )

    /**
     * The background runs from the first palette colour darkened 22%, through near-black, to the
     * second palette colour darkened 15%, so pal needs at least two entries. A red channel of 1.0
     * becomes 0.78.
     */
    private fun ind(country: String, flag: String, accent: Color, sel: Color, pal: List<Color>) =
        Look("$country Independence", accent, sel, "confetti", pal, "Happy Independence Day, $country!",
            listOf(pal[0].darken(0.22f), Color(0xFF060606), pal[1].darken(0.15f)), flag = flag)

    /**
     * An empty key means no theme. Each field is mutableStateOf, so composables that read it
     * recompose when set() changes it.
     */
    var key by mutableStateOf(""); private set
    var greeting by mutableStateOf(""); private set
    private var effectOverride by mutableStateOf("")
    var image by mutableStateOf<String?>(null); private set
    /**
     * Expiry in epoch seconds, where 0 means none; it is not observable state because only
     * expireCheck reads it.
     */
    private var end = 0L
    var animOn by mutableStateOf(true)   // seasonal animation enabled (app-local; defaults on)

    private var prefs: android.content.SharedPreferences? = null
    // Test key read from a local file: when set, themes passed to apply() are ignored.
    private var testKey: String? = null

    /**
     * Sets up the preferences that setAnim and apply write to, then restores the theme.
     */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("season", Context.MODE_PRIVATE)
        animOn = prefs!!.getBoolean("anim", true)
        // Test key: a local file beats everything; no caching.
        testKey = runCatching { File(ctx.getExternalFilesDir(null), "themetest").readText().trim() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
        // The greeting passed here is empty, but set() swaps in the table greeting because testKey
        // is already non-null. The return skips the cached theme.
        if (testKey != null) { set(testKey!!, "", "", null, 0); return }
        // Cold start: re-apply the cached theme.
        runCatching { apply(JSONObject(prefs!!.getString("theme", "") ?: ""), null, false) }
    }

    /**
     * The change shows at once and is stored under "anim" for the next init.
     */
    fun setAnim(on: Boolean) { animOn = on; prefs?.edit()?.putBoolean("anim", on)?.apply() }

    /**
     * save is false when init re-applies the cached JSON, so the cache is not rewritten with
     * itself.
     */
    fun apply(j: JSONObject?, base: String?, save: Boolean = true) {
        if (testKey != null) return
        // A missing object or an empty key clears the theme, and the cache is removed only when
        // save is true.
        if (j == null || j.optString("key").isEmpty()) {
            set("", "", "", null, 0); if (save) prefs?.edit()?.remove("theme")?.apply(); return
        }
        val e = j.optLong("end")
        // end is compared in seconds. With end 1000 and now 1001 the theme clears, and the cache
        // is removed whatever save says.
        if (e > 0 && e < System.currentTimeMillis() / 1000) { set("", "", "", null, 0); prefs?.edit()?.remove("theme")?.apply(); return }
        var img = j.optString("image").ifEmpty { null }
        // "/a.png" with base "X" becomes "Xa.png"'s full form "X/a.png". It is written back into j
        // so the cached JSON keeps the full path, even when a later apply gets a null base.
        if (img != null && base != null && img.startsWith("/")) { img = base + img; j.put("image", img) }
        val k = j.optString("key")
        // An unknown key clears the state but leaves any stored cache untouched.
        if (k != "custom" && !LOOKS.containsKey(k)) { set("", "", "", null, 0); return }
        set(k, j.optString("greeting"), j.optString("effect"), img, e)
        if (save) prefs?.edit()?.putString("theme", j.toString())?.apply()
    }

    private fun set(k: String, g: String, eff: String, img: String?, e: Long) {
        // With a test key, the greeting comes from the table and is empty if the key is not in it.
        key = k; greeting = if (testKey != null) LOOKS[k]?.greeting ?: "" else g
        effectOverride = eff; image = img; end = e
    }

    // Clears the theme once its end time has passed.
    fun expireCheck() { if (end > 0 && end < System.currentTimeMillis() / 1000) apply(null, null) }

    /**
     * True for any set key, including "custom".
     */
    val active get() = key.isNotEmpty()

    /**
     * "custom" builds a new Look on every call, using the effect override or "none", with an empty
     * greeting and an empty background list.
     */
    fun look(): Look? = when {
        key.isEmpty() -> null
        key == "custom" -> Look("Custom", Color(0xFFF8F000), Color(0xFF8E0000), effectOverride.ifEmpty { "none" },
            listOf(Color(0xFFFFFFFF), Color(0xFFF8F000), Color(0xFFFF5252), Color(0xFF40C4FF)), "", emptyList())
        else -> LOOKS[key]
    }

    // A non-empty effect override wins unless it is "auto"; otherwise the look's own effect applies.
    fun effect(): String {
        // With no theme the effect is "none", whatever the override.
        val l = look() ?: return "none"
        return if (effectOverride.isNotEmpty() && effectOverride != "auto") effectOverride else l.effect
    }
}

/**
 * Scales each RGB channel by 1 - f, clamped at 0. No alpha is passed, so the result is opaque.
 * With f 0.15, a channel of 0.8 becomes 0.68.
 */
private fun Color.darken(f: Float) = Color((red * (1 - f)).coerceAtLeast(0f),
    (green * (1 - f)).coerceAtLeast(0f), (blue * (1 - f)).coerceAtLeast(0f))
