/*
 * Bundles everything the live screen's disposable effect needs (lifecycle owner, preview player,
 * channel list, Xtream source, search and reload state) into one function object. On invoke it
 * hands them, with the effect scope, to liveScreenDisposableEffectBody and returns that body's
 * DisposableEffectResult.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.Xtream

internal class LiveScreenEffectLambda(
    private val owner: LifecycleOwner,
    private val player: PreviewPlayer,
    private val radio: Boolean,
    private val all: List<Channel>,
    private val wideScreen: Boolean,
    private val xtream: Xtream,
    private val typed: MutableState<String>,
    private val notFound: MutableState<String>,
    private val searchFocused: MutableState<Boolean>,
    private val tick: MutableLongState,
    private val reloadN: MutableIntState,
) : (DisposableEffectScope) -> androidx.compose.runtime.DisposableEffectResult {
    /**
     * Arguments are positional, so their order must match liveScreenDisposableEffectBody's
     * parameter list, with the scope last.
     */
    override fun invoke(scope: DisposableEffectScope) =
        liveScreenDisposableEffectBody(
            owner, player, radio, all, wideScreen, xtream, typed, notFound, searchFocused, tick, reloadN,
            scope,
        )
}
