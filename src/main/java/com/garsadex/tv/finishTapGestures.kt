/*
 * Installs a handler that closes the given activity on any single tap.
 */
package com.garsadex.tv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.finishTapGestures(activity: VerticalActivity) {
    detectTapGestures(onTap = { activity.finish() })
}
