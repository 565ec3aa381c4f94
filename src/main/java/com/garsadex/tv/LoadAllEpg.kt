/*
 * Fetches the full archive EPG for a channel through xt.
 */
package com.garsadex.tv

import com.garsadex.tv.data.EpgItem

suspend fun PlayerActivity.loadAllEpg(id: Int): List<EpgItem> = xt.archiveEpg(id)
