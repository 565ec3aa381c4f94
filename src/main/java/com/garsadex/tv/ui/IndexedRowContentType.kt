/*
 * Returns a null content type for every index, after bounds-checking it against items.
 */
package com.garsadex.tv.ui

/** Content type for an indexed lazy row item; always null. */
class IndexedRowContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
