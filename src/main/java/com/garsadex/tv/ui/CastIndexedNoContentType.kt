package com.garsadex.tv.ui

// Reads the item only for its bounds check; the cast row has no content type.
private class CastIndexedNoContentType(private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
