/*
 * Subscription body; notifications defaults to "all" when omitted.
 */
package eu.torvefen.messageme.data

data class SubscriptionRequest(val topic_filter: String, val notifications: String = "all")
