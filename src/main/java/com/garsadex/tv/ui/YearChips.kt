/*
 * The year filter of the movie and series screens: a label and a test on the release year per
 * chip. Chip 0 is "All years" and is never applied; a year of 0 (unknown) passes no other chip.
 */
package com.garsadex.tv.ui

val yearChips: List<Pair<String, (Int) -> Boolean>> = listOf(
    "All years" to { _ -> true },
    "2020s" to { y -> y >= 2020 },
    "2010s" to { y -> y in 2010..2019 },
    "2000s" to { y -> y in 2000..2009 },
    "1990s" to { y -> y in 1990..1999 },
    "Older" to { y -> y in 1..1989 },
)
