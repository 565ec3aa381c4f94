/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package com.garsadex.tv.ui

private val CategoryNoKey: (Any?) -> Nothing? = { null }
