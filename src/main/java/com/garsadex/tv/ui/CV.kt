/*
 * Holds the app palette. Some colors are getters that are re-evaluated on each access, so they
 * follow the current Season.
 */
package com.garsadex.tv.ui

import androidx.compose.ui.graphics.Color

/** App-wide palette. An active season changes the accent and surface colors. */
object CV {
    // Brand primary, fixed across seasons
    val red = Color(0xFFF80000)
    // Season-driven accents
    val redDark: Color get() = Season.look()?.selected ?: Color(0xFF8E0000)
    val yellow: Color get() = Season.look()?.accent ?: Color(0xFFF8F000)
    val bg: Color = Color(0xFF120606)
    /**
     * While a season is active, surfaces become partly transparent (alpha D9 and F0) instead of
     * opaque.
     */
    val surface: Color get() = if (Season.active) Color(0xD91A0A0A) else Color(0xFF1F0B0B)
    val surfaceHi: Color get() = if (Season.active) Color(0xF02E1212) else Color(0xFF2E1212)
    val text: Color = Color(0xFFF5F5F5)
    val textDim: Color = Color(0xFFB8A8A8)
}
