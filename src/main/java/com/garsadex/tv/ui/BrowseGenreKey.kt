/*
 * Maps a genre row index to the key of the item at that index.
 */
package com.garsadex.tv.ui

private class BrowseGenreKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
