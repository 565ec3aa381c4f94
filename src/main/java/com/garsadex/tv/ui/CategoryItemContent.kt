/*
 * Draws one category in a lazy list as a single-line clickable label. The shared catState holds
 * the chosen category, and rows are compared with it by id, so the row whose id matches is shown
 * in yellow and marked selected.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsadex.tv.data.Category

private class CategoryItemContent(
    val items: List<Category>,
    val catState: androidx.compose.runtime.MutableState<Category>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
@Composable
override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
    val cat = items[index]
    // Clicking stores this category in catState, so every row that reads it recomposes and the
    // highlight moves. remember(cat) keeps the same click lambda until this row's category
    // changes.
    Text(
        text = cat.name,
        color = if (cat.id == catState.value.id) CV.yellow else CV.text,
        fontSize = 15.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .tvClickable(isSelected = cat.id == catState.value.id, onClick = remember(cat) { { catState.value = cat } })
            .padding(10.dp),
    )
}
}
