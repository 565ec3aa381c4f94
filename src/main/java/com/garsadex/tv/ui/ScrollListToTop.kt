/*
 * Suspends until the list jumps, without animation, to index zero.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.LazyListState

// Scroll the list back to its first item.
internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
