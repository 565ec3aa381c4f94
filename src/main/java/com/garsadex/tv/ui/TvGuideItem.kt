/*
 * Draws a one-line, bold yellow TV Guide entry in a lazy list that fills the row's width and calls
 * onGuide when selected.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── TV GUIDE ────────────────────────────────────────────────────────────────

@Composable
fun LazyItemScope.TvGuideItem(onGuide: () -> Unit) {
    // Padding comes after tvClickable, so the padded area is inside the clickable and focusable
    // region.
    Text(
        "▦  TV Guide", color = CV.yellow, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        modifier = Modifier.fillMaxWidth().tvClickable { onGuide() }.padding(10.dp),
    )
}
