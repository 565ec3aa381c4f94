/*
 * Draws one single-line chip for the season, genre, year and sort rows and the details buttons;
 * the selected chip is yellow and carries the selected background.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label, color = if (selected) CV.yellow else CV.text, fontSize = 14.sp, maxLines = 1,
        modifier = Modifier.padding(end = 6.dp).tvClickable(selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
