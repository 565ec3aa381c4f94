/*
 * Maps a list index to the content type of that item.
 */
package com.garsadex.tv.ui

private class ItemContentTypeOf(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
