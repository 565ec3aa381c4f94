/*
 * Adapts a per-item key function to index lookup, and out-of-range indexes throw.
 */
package com.garsadex.tv.ui

// Maps a list index to the key of the item at that index.
private class ItemKey<T>(
    private val key: (T) -> Any, private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
