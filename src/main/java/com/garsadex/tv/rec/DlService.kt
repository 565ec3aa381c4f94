/*
 * Defines a status text saying downloads wait while a screen is in use.
 */
package com.garsadex.tv.rec

private const val WAIT = "Paused while the screen is in use"
