/*
 * runCatching swallows any exception from requestFocus, so the caller never crashes over focus.
 */
package com.garsadex.tv.ui

import androidx.compose.ui.focus.FocusRequester

// Best-effort focus on the first category row; any failure is ignored.
internal fun requestFirstCatFocus(requester: FocusRequester) {
    runCatching { requester.requestFocus() }
}
