/*
 * Gives every list index a null content type.
 */
package com.garsadex.tv.ui

class ItemsIndexedContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? {
        // An out-of-range index still throws here before null is returned.
        items[i]
        return null
    }
}
