/*
 * Scrolls a lazy grid back to its first item at offset zero.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollToTop(grid: LazyGridState) { grid.scrollToItem(0, 0) }
