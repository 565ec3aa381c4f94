/*
 * A function object that returns null as the content type for every item.
 */
package com.garsadex.tv.ui

internal object CatchupNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
