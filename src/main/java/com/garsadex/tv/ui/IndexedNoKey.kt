/*
 * Yields null for any index, yet reads items[i] first, so an out-of-range index throws.
 */
package com.garsadex.tv.ui

private class IndexedNoKey(val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
