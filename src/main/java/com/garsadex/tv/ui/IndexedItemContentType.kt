/*
 * Returns a null content type for every index, after bounds-checking it against items.
 */
package com.garsadex.tv.ui

/** Content type for an indexed lazy list item; always null. */
class IndexedItemContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
