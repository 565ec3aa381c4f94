/*
 * Serves as the result of a DisposableEffect: disposing it unregisters the observer, so the
 * owner's lifecycle no longer delivers events to it or holds a reference to it.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer when the effect leaves composition. */
internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
