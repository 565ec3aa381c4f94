/*
 * Click callback that passes the bound category's id to onPick.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Category

private class CategoryPick(
    private val onPick: (String) -> Unit,
    private val category: Category,
) : () -> Unit {
    override fun invoke() = onPick(category.id)
}
