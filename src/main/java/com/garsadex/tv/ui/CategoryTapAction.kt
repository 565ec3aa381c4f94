/*
 * Handles a tap on a category by clearing the search query. A locked category is then stored in
 * askPin to ask for a PIN, and an unlocked one becomes the current cat directly.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.MutableState
import com.garsadex.tv.data.Category

internal class CategoryTapAction(
    private val locked: Boolean,
    private val category: Category,
    private val query: MutableState<String>,
    private val askPin: MutableState<Category?>,
    private val cat: MutableState<Category?>,
) : () -> Unit {
    override fun invoke() {
        // The query is cleared in both branches, even while a PIN is still pending.
        query.value = ""
        if (locked) askPin.value = category else cat.value = category
    }
}
