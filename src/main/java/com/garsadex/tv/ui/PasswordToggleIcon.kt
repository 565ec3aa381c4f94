/*
 * Draws the eye icon of a password field from a shared visibility flag, changing its image and
 * accessibility label with it.
 */
package com.garsadex.tv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PasswordToggleIcon(
    private val showPass: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The icon shows the action a tap would take: a crossed-out eye while the password is
        // shown.
        val visible = showPass.value
        Icon(
            imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (visible) "Hide password" else "Show password",
            tint = CV.textDim,
        )
    }
}
