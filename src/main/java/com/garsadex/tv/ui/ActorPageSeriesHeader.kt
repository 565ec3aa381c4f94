/*
 * Draws a grid item heading that counts the series in the list it was built with.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsadex.tv.data.Series

internal class ActorPageSeriesHeader(private val mySeries: List<Series>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // An empty list gives Series (0), drawn in CV.yellow at 18 sp with 6 dp padding.
        Text("Series (${mySeries.size})", Modifier.padding(6.dp), CV.yellow, 18.sp)
    }
}
