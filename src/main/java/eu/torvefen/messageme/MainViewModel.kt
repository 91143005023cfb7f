/*
 * Drives the app's login, topic-subscription and update-offer screen by calling a remote API and
 * publishing the results through one StateFlow of UiState. On creation it reads the saved token to
 * set the login status, refreshes data if a token exists, and checks for an app update alongside.
 * The authenticate, subscribe and unsubscribe actions run inside work, which toggles loading and
 * turns exceptions into error text. They then reload topics and subscriptions through refresh
 * before setting a confirmation message.
 */
package eu.torvefen.messageme

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import eu.torvefen.messageme.data.ApiError
import eu.torvefen.messageme.data.ApiProvider
import eu.torvefen.messageme.data.AuthRequest
import eu.torvefen.messageme.data.DeviceRequest
import eu.torvefen.messageme.data.SessionStore
import eu.torvefen.messageme.data.SubscriptionRequest
import eu.torvefen.messageme.data.Subscription
import eu.torvefen.messageme.data.Topic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import retrofit2.HttpException

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    private val api = ApiProvider.api
    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()

    /**
     * The token is read in a coroutine, so checkForUpdate starts without waiting for it.
     */
    init {
        viewModelScope.launch {
            val token = store.token()
            _state.value = _state.value.copy(isLoggedIn = token != null, isLoading = false)
            if (token != null) refresh()
        }
        checkForUpdate()
    }

    fun checkForUpdate() = viewModelScope.launch {
        // Any failure, network errors included, yields null and ends the coroutine silently, so no
        // error reaches the UI.
        val update = runCatching { api.appUpdate(BuildConfig.UPDATE_URL) }
            .getOrNull()
            ?: return@launch
        // Only offer updates newer than this build's version code
        if (update.versionCode > BuildConfig.VERSION_CODE) {
            _state.value = _state.value.copy(update = update)
        }
    }

    fun dismissUpdate() {
        _state.value = _state.value.copy(update = null)
    }

    fun setRegisterMode(value: Boolean) {
        _state.value = _state.value.copy(registerMode = value, error = null)
    }

    fun authenticate(name: String, email: String, password: String, confirmation: String) = viewModelScope.launch {
        work {
            // The email is trimmed and lowercased in both modes; only registration sends the name
            // and confirmation.
            val normalized = email.trim().lowercase()
            val response = if (_state.value.registerMode) {
                api.register(AuthRequest(name.trim(), normalized, password, confirmation))
            } else {
                api.login(AuthRequest(email = normalized, password = password))
            }
            // The token is saved before the device is registered, so if registerDevice throws, the
            // token stays stored while isLoggedIn is not set and work shows the error.
            store.saveToken(response.token)
            registerDevice(response.token)
            _state.value = _state.value.copy(isLoggedIn = true)
            // Joining makes the message appear after the reload; refresh's own work clears
            // message, so setting it earlier would be wiped.
            refresh().join()
            _state.value = _state.value.copy(message = "Erfolgreich angemeldet.")
        }
    }

    private suspend fun registerDevice(token: String) {
        // If fetching the push token fails, the device is still registered, with a null push
        // token.
        val pushToken = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
        api.registerDevice("Bearer $token", DeviceRequest(store.deviceId(), Build.MODEL, pushToken))
    }

    fun refresh() = viewModelScope.launch {
        work {
            // Without a stored token the block returns quietly and only the loading flag flips.
            val token = store.token() ?: return@work
            val auth = "Bearer $token"
            val deviceId = store.deviceId()
            val topics = api.topics(auth).data
            val subscriptions = api.subscriptions(auth, deviceId).data
            _state.value = _state.value.copy(topics = topics, subscriptions = subscriptions)
        }
    }

    fun subscribe(topic: Topic) = viewModelScope.launch {
        work {
            val token = store.token() ?: return@work
            // The topic path gets a "/#" suffix, so path "news" is sent as "news/#".
            api.subscribe("Bearer $token", store.deviceId(), SubscriptionRequest("${topic.path}/#"))
            refresh().join()
            _state.value = _state.value.copy(message = "Topic auf diesem Gerät abonniert.")
        }
    }

    fun unsubscribe(subscription: Subscription) = viewModelScope.launch {
        work {
            val token = store.token() ?: return@work
            api.unsubscribe("Bearer $token", store.deviceId(), subscription.id)
            refresh().join()
            _state.value = _state.value.copy(message = "Abo auf diesem Gerät entfernt.")
        }
    }

    fun logout() = viewModelScope.launch {
        store.saveToken(null)
        // This replaces the whole state, dropping topics, subscriptions, any update offer and
        // messages.
        _state.value = UiState(isLoading = false)
    }

    // Runs the block with a loading indicator and turns failures into a user-facing error
    private suspend fun work(block: suspend () -> Unit) {
        // Clearing error and message first removes stale feedback from the previous action.
        _state.value = _state.value.copy(isLoading = true, error = null, message = null)
        try {
            block()
        } catch (exception: Exception) {
            _state.value = _state.value.copy(error = exception.userMessage())
        } finally {
            _state.value = _state.value.copy(isLoading = false)
        }
    }

    private fun Exception.userMessage(): String {
        if (this is HttpException) {
            val body = response()?.errorBody()?.string()
            val parsedError = runCatching { Gson().fromJson(body, ApiError::class.java) }.getOrNull()
            // The first message of the first entry in errors wins, then the top-level message,
            // then generic text; for example, errors {"email": ["taken"]} gives "taken".
            return parsedError?.errors?.values?.firstOrNull()?.firstOrNull()
                ?: parsedError?.message
                ?: "Der Server hat die Anfrage abgelehnt."
        }
        // Every non-HTTP exception, including JSON parsing failures, is shown as this connectivity
        // message.
        return "Der Server ist momentan nicht erreichbar. Bitte prüfe deine Internetverbindung."
    }
}
