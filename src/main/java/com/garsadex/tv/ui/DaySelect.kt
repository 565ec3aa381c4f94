/*
 * Click handler that sets the shared selected day to its captured value.
 */
package com.garsadex.tv.ui

private class DaySelect(private val d: Int, private val day: androidx.compose.runtime.MutableState<Int>) : () -> Unit {
    override fun invoke() {
        day.value = d
    }
}
