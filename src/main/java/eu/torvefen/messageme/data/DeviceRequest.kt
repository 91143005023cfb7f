/*
 * Body sent when registering this install's device; push_token may be null.
 */
package eu.torvefen.messageme.data

data class DeviceRequest(val installation_id: String, val name: String, val push_token: String?)
