package com.garsadex.tv

import com.garsadex.tv.data.EpgItem

/** Programme guide entries for the Guide panel, fetched through the short EPG call. */
suspend fun PlayerActivity.loadListEpg(id: Int): List<EpgItem> = xt.shortEpg(id, 30)
