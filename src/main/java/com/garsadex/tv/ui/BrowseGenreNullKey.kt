/*
 * Gives every item in the genre row a null key, whatever the item is.
 */
package com.garsadex.tv.ui

private object BrowseGenreNullKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
