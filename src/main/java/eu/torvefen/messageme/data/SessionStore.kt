/*
 * Persists the access token and a per-install device id in a preferences DataStore and hands them
 * to callers.
 */
package eu.torvefen.messageme.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * Every SessionStore built on the same context reads and writes this one "session" store.
 */
val Context.dataStore by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("access_token")
    private val deviceKey = stringPreferencesKey("installation_id")

    // first() takes one current snapshot; returns null when no token was ever saved or it was
    // cleared.
    suspend fun token(): String? = context.dataStore.data.first()[tokenKey]

    // Passing null removes the key instead of storing an empty value.
    suspend fun saveToken(value: String?) = context.dataStore.edit { preferences ->
        if (value == null) preferences.remove(tokenKey) else preferences[tokenKey] = value
    }

    // Returns the stored installation id, creating and persisting a random one on first use.
    suspend fun deviceId(): String {
        val existing = context.dataStore.data.first()[deviceKey]
        if (existing != null) return existing
        val created = UUID.randomUUID().toString()
        // Saved before returning, so later calls read the same id.
        context.dataStore.edit { it[deviceKey] = created }
        return created
    }
}
