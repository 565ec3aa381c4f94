/*
 * Maps a list index to the caller's content type for that category, possibly null.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Category

private class CategoryContentType(
    val contentType: (Category) -> Any?,
    val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
