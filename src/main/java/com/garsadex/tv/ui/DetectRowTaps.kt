/*
 * Handles taps on one program cell of a guide row. A tap on an unselected program only updates
 * shared state holders, so selection moves without playing anything. A tap on the selected program
 * forwards the current channel, the selected program and the state holders to primary. The anchor
 * never goes earlier than the window start.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.EpgItem
import com.garsadex.tv.data.Xtream

import java.text.SimpleDateFormat

/** Tapping an unselected program focuses its row and moves the anchor to it;
 *  tapping the selected program runs [primary]. */
internal suspend fun PointerInputScope.detectRowTaps(
    isSel: Boolean, i: Int, p: EpgItem, curCh: Channel?,
    sel: EpgItem?, onPlay: (List<Channel>, Int) -> Unit,
    chans: List<Channel>, nowState: MutableLongState, rowState: MutableIntState,
    onPlayVod: (List<PlayerActivity.Item>, Int, Long) -> Unit, time: SimpleDateFormat,
    x: Xtream, msgState: MutableState<String>, detailsState: MutableState<Pair<Channel, EpgItem>?>,
    inCatsState: MutableState<Boolean>, winStartState: MutableLongState, anchorState: MutableLongState,
) = detectTapGestures {
        // isSel is captured when the detector starts, so it reflects selection at that moment.
        if (isSel) primary(curCh, sel, onPlay, chans, nowState, rowState, onPlayVod, time, x, msgState, detailsState)
        else {
            // The row index and the categories flag are written before the anchor.
            rowState.value = i; inCatsState.value = false
            // A program starting at 1000 with window start 1600 anchors at 1600; one starting at
            // 2000 anchors at 2000.
            anchorState.longValue = maxOf(p.start, winStartState.longValue)
        }
    }
