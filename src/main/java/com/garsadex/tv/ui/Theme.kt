/*
 * Supplies a dark Material 3 color scheme built from CV colors and a focus-aware click modifier.
 * GarsaDexTheme wraps content in MaterialTheme, and tvClickable tracks focus through its own
 * interaction source to restyle the element when focus changes.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun GarsaDexTheme(content: @Composable () -> Unit) {
    // Roles not set here keep the darkColorScheme defaults.
    val scheme = darkColorScheme(
        primary = CV.red,
        onPrimary = Color.White,
        secondary = CV.yellow,
        onSecondary = Color.Black,
        background = CV.bg,
        onBackground = CV.text,
        surface = CV.surface,
        onSurface = CV.text
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

// Clickable styling that highlights the focused element with a border and background. A selected
// element keeps a red background; autoFocus takes the focus when the element first shows.
@Composable
fun Modifier.tvClickable(isSelected: Boolean = false, autoFocus: Boolean = false, onClick: () -> Unit): Modifier {
    // Remembered so the same source survives recomposition; a new source each time would drop the
    // focus state.
    val interaction = remember { MutableInteractionSource() }
    val focus = remember { FocusRequester() }
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Reading this state recomposes the modifier on every focus change, so the background and
    // border update.
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    // Clipping comes first so the background is drawn inside the rounded corners; indication =
    // null turns off the default ripple, leaving the background and border as the only feedback.
    return this
        .clip(shape)
        .background(
            when {
                // Focus is checked first, so a focused selected element shows surfaceHi, not
                // redDark.
                focused -> CV.surfaceHi
                isSelected -> CV.redDark
                else -> Color.Transparent
            }
        )
        .border(
            border = BorderStroke(2.dp, if (focused) CV.yellow else Color.Transparent),
            shape = shape
        )
        .focusRequester(focus)
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
