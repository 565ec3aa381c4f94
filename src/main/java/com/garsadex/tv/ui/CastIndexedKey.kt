/*
 * Maps a cast row index to key(index, item), and an out-of-range index throws.
 */
package com.garsadex.tv.ui

private class CastIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(i: Int) = key(i, items[i]) }
