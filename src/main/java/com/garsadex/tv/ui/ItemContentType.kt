/*
 * Index-based adapter over a per-item content-type function, where null results pass through and
 * out-of-range indexes throw.
 */
package com.garsadex.tv.ui

// Maps a list index to the content type of the item at that index.
private class ItemContentType<T>(
    private val contentType: (T) -> Any?, private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
