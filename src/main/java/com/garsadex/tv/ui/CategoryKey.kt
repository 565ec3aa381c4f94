/*
 * Maps a list index to the caller's key for the category there.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Category

private class CategoryKey(
    val key: (Category) -> Any,
    val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
