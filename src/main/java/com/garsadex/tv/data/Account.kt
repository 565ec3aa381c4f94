/*
 * Account snapshot: status, optional expiry and creation times, connection limit and current
 * count.
 */
package com.garsadex.tv.data

data class Account(
    val status: String,
    val expires: Long?,
    val maxConnections: Int,
    val activeConnections: Int,
    val created: Long? = null,
    val trial: Boolean = false,
)
