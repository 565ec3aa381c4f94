/*
 * Renders one pill in the guide's category row, chosen by its index into the category list. It
 * reads and writes two shared states: the selected category index and whether focus is in the
 * category row. Both states decide the pill's colours, and a tap sets both so the row recomposes
 * with the tapped pill highlighted.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsadex.tv.data.Category

internal class GuideCategoryItem(
    private val items: List<Category>,
    private val cat: MutableIntState,
    private val inCats: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val category = items[index]
        val selected = index == cat.intValue
        Text(
            text = category.name,
            modifier = Modifier
                .padding(end = 6.dp)
                .background(
                    if (selected && inCats.value) CV.yellow else if (selected) CV.redDark else CV.surface,
                    RoundedCornerShape(6.dp),
                )
                .pointerInput(index) {
                    // A tap selects this category and moves focus into the category row
                    detectTapGestures {
                        cat.intValue = index
                        inCats.value = true
                    }
                }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            color = if (selected) {
                // There are three looks: black on yellow when selected with the row focused,
                // yellow on dark red when selected elsewhere, and default text on the surface
                // colour when unselected.
                if (inCats.value) Color.Black else CV.yellow
            } else {
                CV.text
            },
            fontSize = 15.sp,
            maxLines = 1,
        )
    }
}
