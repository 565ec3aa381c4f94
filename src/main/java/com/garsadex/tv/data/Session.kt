package com.garsadex.tv.data

/** Process-wide session hooks. */
object Session {
    /** Tries to renew the session; returns whether it succeeded. */
    var refresh: (suspend () -> Boolean)? = null

    /** Signs the user out. */
    var signOut: (() -> Unit)? = null
}
