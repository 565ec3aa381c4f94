package com.garsadex.tv

import com.garsadex.tv.data.EpgItem

/** Small EPG lookup used when "Record now" is pressed; a much smaller
 *  request than the Guide's list fetch. */
suspend fun PlayerActivity.recordNowEpg(id: Int): List<EpgItem> = xt.shortEpg(id, 2)
