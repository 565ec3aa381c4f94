/*
 * Pushes a series onto a shared snapshot-backed navigation stack.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garsadex.tv.data.Series

internal fun pushSeries(stack: SnapshotStateList<Any>, series: Series) { stack.add(series) }
