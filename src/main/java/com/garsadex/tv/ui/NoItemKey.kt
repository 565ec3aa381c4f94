/*
 * A key function that returns null for any item.
 */
package com.garsadex.tv.ui

/** Per-item value that is always absent. */
private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
