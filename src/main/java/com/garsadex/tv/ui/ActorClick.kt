/*
 * Captures a cast member so that a click calls onActor with it.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.CastMember

private class ActorClick(private val onActor: (CastMember) -> Unit, private val c: CastMember) : () -> Unit { override fun invoke() = onActor(c) }
