/*
 * Supplies a lazy list with each item's content type, looked up by index.
 */
package com.garsadex.tv.ui

// Maps a lazy-list index to the content type of the element at that index.
class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
