/*
 * Declares an exception type carrying only a message, open so other errors can extend it.
 */
package com.garsadex.tv.data

open class XtreamException(msg: String) : Exception(msg)
