/*
 * Adapts a two-argument key function to the index-only form that lazy rows take.
 */
package com.garsadex.tv.ui

/** Key for an indexed lazy row item: passes the index and the item at it to [key]. */
class IndexedRowKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
