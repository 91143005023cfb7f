// Stand-in for the MessageMe backend, which can't be had here: answers data/MessageMeApi.kt's calls on
// 127.0.0.1 at BuildConfig's URLs, with all state in memory and topics and update read from files.
package eu.torvefen.messageme.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import eu.torvefen.messageme.BuildConfig
import eu.torvefen.messageme.data.ApiError
import eu.torvefen.messageme.data.AuthRequest
import eu.torvefen.messageme.data.AuthResponse
import eu.torvefen.messageme.data.CursorResponse
import eu.torvefen.messageme.data.DataResponse
import eu.torvefen.messageme.data.DeviceRequest
import eu.torvefen.messageme.data.Subscription
import eu.torvefen.messageme.data.SubscriptionRequest
import eu.torvefen.messageme.data.Topic
import eu.torvefen.messageme.data.User
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID

class BackendStub(topicsFile: File = File("stubs/topics.json"), private val updateFile: File = File("stubs/update.json")) {
    private class Account(val user: User, val password: String)

    private val gson = Gson()
    private val topics = gson.fromJson(topicsFile.readText(), Array<Topic>::class.java).toList()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    // Subscriptions by user id and installation id of each registered device
    private val devices = mutableMapOf<String, MutableList<Subscription>>()
    private var nextId = 1
    private val api = URI(BuildConfig.API_BASE_URL)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", api.port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val route = "${exchange.requestMethod} ${path.removePrefix(api.path)}"
        val body = exchange.requestBody.reader().readText()
        if (path == URI(BuildConfig.UPDATE_URL).path) {
            return if (updateFile.exists()) send(exchange, 200, updateFile.readText()) else send(exchange, 404)
        }
        if (route == "POST auth/register" || route == "POST auth/login") {
            return authenticate(exchange, route.endsWith("register"), gson.fromJson(body, AuthRequest::class.java))
        }
        val user = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]?.user
            ?: return send(exchange, 401, ApiError("Nicht angemeldet."))
        if (route == "GET topics") return send(exchange, 200, CursorResponse(topics))
        if (route == "POST devices") {
            val device = gson.fromJson(body, DeviceRequest::class.java)
            devices.getOrPut("${user.id}/${device.installation_id}") { mutableListOf() }
            return send(exchange, 201, DataResponse(device))
        }
        val list = devices["${user.id}/${exchange.requestHeaders.getFirst("X-Device-ID")}"]
            ?: return send(exchange, 404, ApiError("Dieses Gerät ist nicht registriert."))
        when (route) {
            "GET subscriptions" -> send(exchange, 200, DataResponse(list))
            "POST subscriptions" -> {
                val request = gson.fromJson(body, SubscriptionRequest::class.java)
                if (list.any { it.topic_filter == request.topic_filter }) {
                    return refuse(exchange, "topic_filter", "Dieses Topic ist hier schon abonniert.")
                }
                val subscription = Subscription("${nextId++}", request.topic_filter, request.notifications)
                list += subscription
                send(exchange, 201, DataResponse(subscription))
            }
            else -> send(exchange, if (list.removeIf { route == "DELETE subscriptions/${it.id}" }) 204 else 404)
        }
    }

    private fun authenticate(exchange: HttpExchange, register: Boolean, request: AuthRequest) {
        val existing = accounts[request.email]
        when {
            !register && existing?.password != request.password -> refuse(exchange, "email", "Zugangsdaten ungültig.")
            !register -> send(exchange, 200, login(existing!!))
            request.name.isNullOrBlank() -> refuse(exchange, "name", "Der Name fehlt.")
            request.email.isBlank() -> refuse(exchange, "email", "Die E-Mail-Adresse fehlt.")
            existing != null -> refuse(exchange, "email", "Die E-Mail-Adresse ist schon vergeben.")
            request.password.isBlank() -> refuse(exchange, "password", "Das Passwort fehlt.")
            request.password != request.password_confirmation ->
                refuse(exchange, "password", "Die Passwort-Bestätigung stimmt nicht überein.")
            else -> {
                val account = Account(User(accounts.size + 1L, request.name, request.email), request.password)
                accounts[request.email] = account
                send(exchange, 201, login(account))
            }
        }
    }

    private fun login(account: Account) =
        AuthResponse(account.user, UUID.randomUUID().toString()).also { tokens[it.token] = account }

    private fun refuse(exchange: HttpExchange, field: String, message: String) =
        send(exchange, 422, ApiError("Die Angaben sind ungültig.", mapOf(field to listOf(message))))

    private fun send(exchange: HttpExchange, status: Int, body: Any? = null) {
        val bytes = (body as? String ?: body?.let(gson::toJson))?.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let(exchange.responseBody::write)
    }
}
