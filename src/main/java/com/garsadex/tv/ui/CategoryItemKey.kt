/*
 * Key provider for a lazy category list, passing each index and its item to key.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Category

/** Maps a list index to the key computed from that index and its category. */
private class CategoryItemKey(
    private val key: (idx: Int, item: Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
