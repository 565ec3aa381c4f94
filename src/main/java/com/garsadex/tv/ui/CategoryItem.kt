/*
 * Draws one clickable category row in a lazy list. The selected category is held in a MutableState
 * that every row shares, so a click on one row recomposes all of them and moves the highlight.
 * The second form draws one category row as a single-line clickable label that reports the row's
 * id through onPick. Its color shows the row's state: the category whose id equals cur is yellow,
 * the entry with id "__reload" is dimmed and all others use normal text.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsadex.tv.data.Category

@Composable
internal fun LazyItemScope.CategoryItem(items: List<Category>, index: Int, catState: MutableState<Category>) {
    var cat by catState
    // index must lie within items, or this throws.
    val c = items[index]
    // Selection is matched by id, so a different Category instance with the same id still shows as
    // selected.
    val selected = c.id == cat.id
    // The click handler writes c into the shared state, and long names are cut to one line with an
    // ellipsis.
    Text(
        c.name,
        Modifier.fillMaxWidth().tvClickable(
            selected,
        ) { cat = c }.padding(10.dp),
        color = if (selected) CV.yellow else CV.text,
        fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** One row of the category list; the row at [startAt] receives the initial focus. */
@Composable
internal fun LazyItemScope.CategoryItem(
    items: List<Category>,
    i: Int,
    cur: String,
    onPick: (String) -> Unit,
    startAt: Int,
    first: FocusRequester,
) {
    val c = items[i]
    val active = c.id == cur
    // The active case is checked first, so if cur is "__reload" that row shows yellow, not
    // dim.
    val col = when {
        active -> CV.yellow
        c.id == RELOAD.id -> CV.textDim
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
