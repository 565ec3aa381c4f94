package com.garsadex.tv.data

/** Tin nhắn hiển thị dạng popup/banner trong khoảng thời gian start..end. */
data class Msg(
    val id: String,
    val title: String,
    val text: String,
    val popup: Boolean,
    val banner: Boolean,
    val start: Long,
    val end: Long,
)
