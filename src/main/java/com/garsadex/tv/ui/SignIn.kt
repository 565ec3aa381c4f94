/*
 * Holds one process-wide mutable flag, signedOut, which starts false and is shared by any code
 * that reads or sets it.
 */
package com.garsadex.tv.ui

object SignIn { var signedOut = false }
