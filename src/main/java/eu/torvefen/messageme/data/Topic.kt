/*
 * Topic entry; description is optional and defaults to null.
 */
package eu.torvefen.messageme.data

data class Topic(val id: String, val path: String, val name: String, val description: String? = null, val visibility: String)
