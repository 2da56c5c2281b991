package org.galvivio.nowdex.ui

/** Where the app is: a tab, the settings, or one account's detail. */
sealed interface Route {
    data object Welcome : Route
    data object Home : Route
    data object Tokens : Route
    data object Settings : Route
    /**
     * Keyed by account id; routes with equal ids are equal.
     */
    data class Detail(val id: String) : Route
}
