/*
 * Runs the given suspending block once, in the caller's coroutine, then returns.
 */
package com.garsadex.tv

internal suspend fun runLifecycleBlock(block: suspend () -> Unit) {
    block()
}
