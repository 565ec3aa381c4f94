/*
 * Maps an index to a key computed from both the index and its item.
 */
package com.garsadex.tv.ui

private class IndexedItemKeyOf(val key: (Int, Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
