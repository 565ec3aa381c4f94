/*
 * Draws one category row as a single-line clickable label that reports the row's id through
 * onPick. Its color shows the row's state: the category whose id equals cur is yellow, the entry
 * with id "__reload" is dimmed and all others use normal text.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsadex.tv.data.Category

/** One row of the category list; the row at [startAt] receives the initial focus. */
private class CategoryItem(
    private val items: List<Category>,
    private val cur: String,
    private val onPick: (String) -> Unit,
    private val startAt: Int,
    private val first: FocusRequester,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        val active = c.id == cur
        // The active case is checked first, so if cur is "__reload" that row shows yellow, not
        // dim.
        val col = when {
            active -> CV.yellow
            c.id == "__reload" -> CV.textDim
            else -> CV.text
        }
        val m = Modifier
            .fillMaxWidth()
            .let { if (i == startAt) it.focusRequester(first) else it }
        // The active flag also goes to tvClickable, and the 9.dp padding comes after it in the
        // modifier chain.
        Text(
            c.name,
            color = col,
            fontSize = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = m.tvClickable(active) { onPick(c.id) }.padding(9.dp),
        )
    }
}
