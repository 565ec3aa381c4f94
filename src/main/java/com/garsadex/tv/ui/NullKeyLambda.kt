/*
 * Returns null for every item, whatever the argument is.
 */
package com.garsadex.tv.ui

object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
