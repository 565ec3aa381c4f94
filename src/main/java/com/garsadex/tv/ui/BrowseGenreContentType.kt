/*
 * Maps a genre row index to the contentType of the item at that index.
 */
package com.garsadex.tv.ui

private class BrowseGenreContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
