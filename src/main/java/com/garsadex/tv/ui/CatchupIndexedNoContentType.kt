/*
 * Gives every index a null content type, but still reads items[index] first, so an out-of-range
 * index throws.
 */
package com.garsadex.tv.ui

internal class CatchupIndexedNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for its index check; no content type is used.
        items[index]
        return null
    }
}
