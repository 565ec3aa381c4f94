/*
 * Draws one clickable day label in a catch-up day picker, where each item is a number of days back
 * from today. A label counts as selected when its offset equals dayState, and it is then drawn in
 * yellow. A click passes the offset to a remembered DaySelect, which shares dayState.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

internal class CatchupDayItem(
    private val items: List<Int>,
    private val dayName: SimpleDateFormat,
    private val dayState: MutableState<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val day = items[index]; run {
            val d = day
            // Days are counted back from today; older ones show the formatted date.
            val label = when (d) {
                0 -> "Today"
                1 -> "Yesterday"
                else -> dayName.format(Date(dayStart(d) * 1000L))
            }
            val selected = d == dayState.value
            Text(
                label,
                fontSize = 14.sp,
                color = if (selected) CV.yellow else CV.text,
                modifier = Modifier
                    .padding(end = 6.dp)
                    .tvClickable(isSelected = selected, onClick = remember(d) {
                        DaySelect(
                            d = d,
                            day = dayState
                        )
                    })
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}
