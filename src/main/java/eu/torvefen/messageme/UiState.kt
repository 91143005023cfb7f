/*
 * Immutable snapshot of screen state, updated by copying; the defaults describe the first frame:
 * loading, logged out, empty topic and subscription lists, and no error, message or update.
 */
package eu.torvefen.messageme

import eu.torvefen.messageme.data.AppUpdate
import eu.torvefen.messageme.data.Subscription
import eu.torvefen.messageme.data.Topic

data class UiState(
    val isLoading: Boolean = true,
    val isLoggedIn: Boolean = false,
    val registerMode: Boolean = false,
    val topics: List<Topic> = emptyList(),
    val subscriptions: List<Subscription> = emptyList(),
    val error: String? = null,
    val message: String? = null,
    // Neuere App-Version, falls eine verfügbar ist.
    val update: AppUpdate? = null
)
