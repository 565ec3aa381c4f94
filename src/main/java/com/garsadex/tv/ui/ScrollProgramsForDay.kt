/*
 * Sets the programme list's scroll position from the shared selected day.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.LazyListState

import com.garsadex.tv.data.EpgItem

internal suspend fun scrollProgramsForDay(
    progState: LazyListState, progs: List<EpgItem>, day: androidx.compose.runtime.MutableState<Int>,
) {
    // Day 0 jumps to the last programme, other days start at the top.
    if (day.value == 0) {
        // An empty list gives -1, which is raised to 0, and five programmes scroll to index 4.
        progState.scrollToItem((progs.size - 1).coerceAtLeast(0))
    } else {
        progState.scrollToItem(0)
    }
}
