/*
 * Being an object, one stateless instance serves every caller, and its argument is ignored.
 */
package com.garsadex.tv.ui

// Returns null for every item.
private object DefaultKey : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = null
}
