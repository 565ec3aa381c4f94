/*
 * Click handler storing its captured category as the shared selected-category state.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Category

private class CategoryClick(
    private val c: Category, private val cat: androidx.compose.runtime.MutableState<Category?>,
) : () -> Unit {
    override fun invoke() {
        cat.value = c
    }
}
