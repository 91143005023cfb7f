/*
 * Gson writes property names as JSON keys and by default omits null name or password_confirmation.
 */
package eu.torvefen.messageme.data

data class AuthRequest(
    val name: String? = null,
    val email: String,
    val password: String,
    val password_confirmation: String? = null,
    val device_name: String = "Android-App"
)
