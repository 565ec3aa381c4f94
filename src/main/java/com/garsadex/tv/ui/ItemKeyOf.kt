/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.garsadex.tv.ui

private class ItemKeyOf(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
