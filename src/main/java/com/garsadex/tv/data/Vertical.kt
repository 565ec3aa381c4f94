/*
 * Picks out the movies that belong in the vertical-video list and decides whether the device
 * should get phone behaviour. The category set from catIds feeds list, and init must run first for
 * the optional test category id to be included. A test file in the external files folder both adds
 * that category and forces isPhone to true. The last chosen id is kept in the "vertical"
 * preferences.
 */
package com.garsadex.tv.data

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import java.io.File

/** Vertical videos: movies from the vertical categories. */
object Vertical {
    private const val PANEL_CAT = "136"
    /**
     * Holds the digits read by init; while it is blank it adds nothing to the category set.
     */
    private var testCat = ""

    /**
     * Category names are trimmed and compared case-insensitively, so " Vertical " matches. With
     * null categories, the set still holds PANEL_CAT and any test id.
     */
    fun catIds(cats: List<Category>?): Set<String> =
        cats.orEmpty().filter { it.name.trim().equals("vertical", true) }.map { it.id }.toSet() +
            PANEL_CAT +
            listOfNotNull(testCat.ifEmpty { null })

    /** Optional test category id read from the app's external files folder (digits only). */
    fun init(ctx: Context) {
        // A missing file or a null folder makes the read throw, which leaves the id blank.
        // Non-digits are stripped, so " 42x" becomes "42".
        testCat = runCatching {
            File(ctx.getExternalFilesDir(null), "verttest").readText().trim()
                .filter { it.isDigit() }
        }.getOrDefault("")
    }

    fun list(movies: List<Movie>?, cats: List<Category>?): List<Movie> {
        val ids = catIds(cats)
        // Sorts by added, newest first, and breaks ties by name ignoring case.
        return movies.orEmpty().filter { it.categoryId in ids }
            .sortedWith(compareByDescending<Movie> { it.added }.thenBy { it.name.lowercase() })
    }

    fun isPhone(ctx: Context): Boolean {
        // A test file in the external files folder forces the phone behaviour.
        if (File(ctx.getExternalFilesDir(null), "verttest").exists()) return true
        // The checks run in order: a television feature, then television UI mode, then no
        // touchscreen each rule out a phone.
        val pm = ctx.packageManager
        val tv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature("android.hardware.type.television")
        if (tv) return false
        // A television UI mode is never treated as a phone.
        val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return false
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return false
        // Only small screens count, so 411 counts as a phone while 600 does not.
        return ctx.resources.configuration.smallestScreenWidthDp < 600
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    fun lastId(ctx: Context): Int = ctx.getSharedPreferences("vertical", Context.MODE_PRIVATE).getInt("last", 0)
    fun setLast(ctx: Context, id: Int) =
        ctx.getSharedPreferences("vertical", Context.MODE_PRIVATE).edit().putInt("last", id).apply()
}
