/*
 * Click action that selects season n by writing it into season.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.MutableState

internal class SelectSeasonAction(private val n: Int, private val season: MutableState<Int?>) :
        () -> Unit {
    override fun invoke() {
        season.value = n
    }
}
