/*
 * Fetches programme data for every channel in a group at once, starting one async child per
 * channel in the given scope. Each result goes into the shared snapshot map, keyed by channel id.
 * The load call returns only after every fetch has finished.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.EpgItem
import com.garsadex.tv.data.Xtream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private class GuideEpgLoader(
    private val grp: List<Channel>,
    private val epg: SnapshotStateMap<Int, List<EpgItem>>,
    private val x: Xtream,
) {
    suspend fun load(scope: CoroutineScope) {
        grp.map { channel ->
            scope.async {
                // Archive EPG first; fall back to the short EPG when it fails or is empty
                val archiveList = runCatching { x.archiveEpg(channel.id) }.getOrNull().orEmpty()
                if (archiveList.isNotEmpty()) {
                    epg[channel.id] = archiveList
                    return@async
                }
                // Errors are swallowed here, so a channel with neither source still gets an entry
                // holding an empty list.
                val eventList = runCatching { x.shortEpg(channel.id, 30) }.getOrNull().orEmpty()
                epg[channel.id] = eventList
            }
        }.awaitAll()
    }
}

/** The guide's programmes for a batch of channels, keyed by channel id (GuideScreen). */
internal suspend fun Xtream.epgFor(chs: List<Channel>): Map<Int, List<EpgItem>> = coroutineScope {
    val epg = mutableStateMapOf<Int, List<EpgItem>>()
    GuideEpgLoader(chs, epg, this@epgFor).load(this)
    epg
}
