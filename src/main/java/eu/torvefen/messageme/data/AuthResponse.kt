/*
 * Authentication response pairing a User with a token string.
 */
package eu.torvefen.messageme.data

data class AuthResponse(val user: User, val token: String)
