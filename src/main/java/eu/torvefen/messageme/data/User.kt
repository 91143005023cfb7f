/*
 * User record with a numeric id, name and email.
 */
package eu.torvefen.messageme.data

data class User(val id: Long, val name: String, val email: String)
