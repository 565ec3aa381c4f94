/*
 * Being a stateless object, one shared instance serves every caller.
 */
package com.garsadex.tv.ui

// Default content type: no type for any item.
object ActorPageMovieDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
