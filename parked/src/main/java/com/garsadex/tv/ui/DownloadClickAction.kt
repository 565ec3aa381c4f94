/*
 * Packages a download, four strings, a number, a callback and two mutable states into a
 * no-argument function that forwards them all to vodScreensAction when invoked.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.MutableState
import com.garsadex.tv.data.Download

class DownloadClickAction(
    val download: Download,
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val fourthText: String,
    val number: Int,
    val callback: Function1<*, *>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        vodScreensAction(download, firstText, secondText, thirdText, fourthText, number, callback, firstState, secondState)
    }
}
