/*
 * Supplies a lazy list with each item's key, built from the index and the element.
 */
package com.garsadex.tv.ui

// Maps a lazy-list index to the key of the element at that index.
class ItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = key(i, items[i])
}
