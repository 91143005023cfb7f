/*
 * Subscription as returned by the server.
 */
package eu.torvefen.messageme.data

data class Subscription(val id: String, val topic_filter: String, val notifications: String)
