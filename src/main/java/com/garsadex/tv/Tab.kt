/*
 * Top-level app sections with their display text; RECORDINGS shows as "Downloads".
 */
package com.garsadex.tv

enum class Tab(val label: String) {
    LIVE("Live TV"), MOVIES("Movies"), SERIES("Series"), VERTICAL("Vertical"), RADIO("Radio"), CATCHUP("Catch-up"), RECORDINGS("Downloads"), MULTI("Multi-View"), ACCOUNT("Account")
}
