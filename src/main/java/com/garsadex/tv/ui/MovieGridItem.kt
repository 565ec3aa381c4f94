/*
 * Renders one grid poster for the movie at index, with its year, resume progress and favourite
 * mark; a click hands the shown list to MovieRow before adding the movie to stack.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Movie
import com.garsadex.tv.data.Resume

@Composable
internal fun MovieGridItem(
        scope: LazyGridItemScope,
        index: Int,
        movies: List<Movie>,
        resume: Resume,
        lib: Int,
        shown: State<List<Movie>>,
        stack: SnapshotStateList<Any>
) {
    val m = movies.get(index)
    val rk = "m${m.id}"
    val dur = resume.duration(rk)
    val faved = lib >= 0 && Library.isFavorite("movie", m.id)
    Poster(
            title = m.name,
            sub = if (m.year > 0) "${m.year}" else "",
            icon = m.icon,
            progress = if (dur > 0) resume.position(rk).toFloat() / dur else 0f,
            favorite = faved,
            onClick = {
                MovieRow.list = shown.value
                stack.add(m)
            }
    )
}
