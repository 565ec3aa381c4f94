/*
 * Shows a dimmed placeholder line inside a lazy list when the selected category has no channels,
 * with wording that depends on whether that category is the favorites one.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garsadex.tv.data.Category

@Composable
internal fun LazyItemScope.EmptyChannelsMessage(catState: MutableState<Category>) {
    val cat by catState
    // Only the id is compared, so any Category whose id equals that of MV_FAVS gets the favorites
    // wording.
    Text(
        if (cat.id == MV_FAVS.id) "No favorite channels yet." else "No channels here.",
        Modifier.padding(16.dp),
        color = CV.textDim,
    )
}
