/*
 * Click handler that sets the shared selected day to its captured value.
 */
package com.garsadex.tv.ui

internal class DaySelect(private val d: Int, private val day: androidx.compose.runtime.MutableState<Int>) : () -> Unit {
    override fun invoke() {
        day.value = d
    }
}
