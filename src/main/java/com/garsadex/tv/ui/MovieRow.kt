/*
 * Plain process-wide variable, empty until assigned; Compose does not observe changes.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Movie

/** Shared holder for the current list of movies. */
object MovieRow {
    var list: List<Movie> = emptyList()
}
