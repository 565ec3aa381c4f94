/*
 * Renders one row of a lazy programme-guide list: the entry at the given index shows its time
 * range, title and, if present, description, and clicking the row calls onPlay. The class
 * implements the composable item-content function type, so a lazy list can invoke it directly with
 * its item scope and index.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsadex.tv.data.EpgItem

import java.text.SimpleDateFormat
import java.util.Date

internal class EpgItemContent(
    val items: List<EpgItem>,
    val onPlay: (EpgItem, List<EpgItem>, Int) -> Unit,
    val epgItems: List<EpgItem>,
    val timeFormat: SimpleDateFormat,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
@Composable
override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
    val item = items[index]
    // The click passes onPlay the epgItems entry at this index, the whole epgItems list and the
    // index. remember rebuilds that lambda only when onPlay, epgItems or index change.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .tvClickable(onClick = remember(onPlay, epgItems, index) { { onPlay(epgItems[index], epgItems, index) } })
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // start and end are multiplied by 1000 because Date takes milliseconds, so a start of 3600
        // becomes 3,600,000.
        val st = timeFormat.format(Date(item.start * 1000L))
        val en = timeFormat.format(Date(item.end * 1000L))
        Text(
            text = "$st – $en",
            color = CV.yellow,
            fontSize = 13.sp,
        )
        // A blank title shows a placeholder so the row never has an empty heading line.
        Text(
            text = item.title.ifBlank { "(no title)" },
            color = CV.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A blank description adds no Text, which makes the row shorter.
        if (item.description.isNotBlank()) {
            Text(
                text = item.description,
                color = CV.textDim,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
}
