/*
 * Jumps a lazy list straight to its first item, without animation.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
