/*
 * Immutable record of one cast member: id, name, role and photo string.
 */
package com.garsadex.tv.data

data class CastMember(
    val id: Int,
    val name: String,
    val role: String,
    val photo: String,
)
