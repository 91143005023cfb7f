/*
 * Shape of an error body: an optional message plus lists of strings keyed by name.
 */
package eu.torvefen.messageme.data

data class ApiError(
    val message: String? = null,
    val errors: Map<String, List<String>>? = null
)
