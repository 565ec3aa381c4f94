/*
 * Draws the eye icon of a password field from its visibility flag, changing its image and
 * accessibility label with it.
 */
package com.garsadex.tv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun PassVisibilityIcon(visible: Boolean) {
    // The icon shows the action a tap would take: a crossed-out eye while the password is
    // shown.
    Icon(
        imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (visible) "Hide password" else "Show password",
        tint = CV.textDim,
    )
}
