/*
 * Wraps a list payload under data; Gson skips other JSON keys.
 */
package eu.torvefen.messageme.data

data class CursorResponse<T>(
    val data: List<T>,
)
