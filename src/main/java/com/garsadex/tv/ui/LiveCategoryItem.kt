/*
 * Renders one row of a lazy category list as a single-line label. It reads and writes shared
 * state: the selected category, the search query and a PIN-request flag. The caller invokes one
 * instance per index, and the selected row alone takes the shared focus requester.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsadex.tv.data.Category
import com.garsadex.tv.data.Parental

class LiveCategoryItem(
    private val items: List<Category>,
    private val plock: Int,
    private val catState: MutableState<Category>,
    private val queryState: MutableState<String>,
    private val firstCat: FocusRequester,
    private val askPinState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // A row counts as locked only when plock is zero or more and Parental.lockedCat reports
        // its id, so a negative plock shows every row unlocked and without the padlock prefix.
        val locked = plock >= 0 && Parental.lockedCat(c.id)
        val label = (if (locked) "🔒 " else "") + c.name
        val isSel = c.id == catState.value.id
        val noQuery = queryState.value.isEmpty()
        // Highlight and auto focus need both selection and an empty query, so typing a search dims
        // the selected row while it keeps firstCat.
        val color = if (isSel && noQuery) CV.yellow else CV.text

        var mod = Modifier.fillMaxWidth()
        if (isSel) mod = mod.focusRequester(firstCat)

        // Locked categories ask for the PIN; others are selected and clear the search.
        val onClick = remember(locked, c) {
            {
                if (locked) {
                    askPinState.value = true
                } else {
                    // Clearing the query lets the newly chosen row be highlighted and auto-focused
                    // on the next recomposition.
                    queryState.value = ""
                    catState.value = c
                }
            }
        }

        Text(
            text = label,
            color = color,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = mod
                .tvClickable(
                    autoFocus = isSel && noQuery,
                    onClick = onClick
                )
                .padding(10.dp)
        )
    }
}
