/*
 * Content-type provider for a lazy category list that gives every row the same null type.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Category

/** Content type for a list index; always null, the index is still looked up. */
private class CategoryItemType(
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
