/*
 * Jumps the given lazy grid back to its first item without animation.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

suspend fun scrollGridToStart(grid: LazyGridState) = grid.scrollToItem(0)
