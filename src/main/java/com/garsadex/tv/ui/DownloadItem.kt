/*
 * Builds the download row for one episode. The key "e<id>" is the one Resume, Downloads and the
 * player share, and DlConfirm reads the text before " · " as the series name.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Episode
import com.garsadex.tv.data.Series

// For example "Harbour Police · S01E02 The Crossing"; the name is cut as EpisodeItem cuts it.
internal fun downloadItem(s: Series, e: Episode): Download {
    val name = e.title.substringAfterLast(" - ").ifBlank { "Episode ${e.num}" }
    return Download("e${e.id}", s.name + " · S%02dE%02d ".format(e.season, e.num) + name, s.cover, e.ext, seriesId = s.id)
}
