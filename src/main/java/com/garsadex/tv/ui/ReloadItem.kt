/*
 * Draws a one-line Reload entry, labelled stations or channels by radio. Selecting it sets loading
 * to true and bumps reloadN, the counter LiveScreen's channel load is keyed on.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── RELOAD ──────────────────────────────────────────────────────────────────

@Composable
fun LazyItemScope.ReloadItem(radio: Boolean, loading: MutableState<Boolean>, reloadN: MutableIntState) {
    // Incrementing rather than setting a flag gives every press a new value, 3 then 4 then 5, so
    // repeated reloads each register.
    Text(
        "⟳  Reload ${if (radio) "stations" else "channels"}", color = CV.text, fontSize = 16.sp, maxLines = 1,
        modifier = Modifier.fillMaxWidth()
            .tvClickable { loading.value = true; reloadN.intValue = reloadN.intValue + 1 }.padding(10.dp),
    )
}
