/*
 * Generic wrapper for responses whose payload sits under one data field.
 */
package eu.torvefen.messageme.data

data class DataResponse<T>(val data: T)
