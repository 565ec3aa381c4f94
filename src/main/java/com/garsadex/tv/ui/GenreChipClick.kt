/*
 * Captures a genre string so that a click calls onGenre with it.
 */
package com.garsadex.tv.ui

private class GenreChipClick(private val onGenre: (String) -> Unit, private val g: String) : () -> Unit { override fun invoke() = onGenre(g) }
