/*
 * Captures a year index so that a click calls onYear with it.
 */
package com.garsadex.tv.ui

private class YearChipClick(private val onYear: (Int) -> Unit, private val i: Int) : () -> Unit { override fun invoke() = onYear(i) }
