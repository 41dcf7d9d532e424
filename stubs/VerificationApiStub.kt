/*
 * Stand-in for the remote verification API that QuataTor calls (initialize, create, token), for the
 * tests only: the real server can't be reached here. It serves the same paths from the JDK's
 * HttpServer on 127.0.0.1 at a free port, and routes the SDK's fixed https URLs for the API's host
 * there. confirm() does the messenger's part: the user sent the start message to the bot.
 */
package quatator.sdk

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class VerificationApiStub(vararg clientKeys: String) : AutoCloseable {
    private val clientKeys = clientKeys.toSet()

    /** Token of each verification key that was made; "" while it is pending. */
    private val tokens = ConcurrentHashMap<String, String>()

    /** When set, every call is answered with this status, as with 503 by a server that is down. */
    @Volatile
    var status: Int? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        route("/v1/sdk/initialize") { exchange ->
            val clientKey = exchange.requestHeaders.getFirst("client-key")
            if (clientKey !in clientKeys) 401 to failure("unknown client key")
            else 200 to JSONObject().put("clientKey", clientKey).put("methods", JSONArray(METHODS))
        }
        route("/v1/sdk/create") { exchange ->
            val body = JSONObject(exchange.requestBody.reader().readText())
            val method = body.optString("methodName")
            when {
                exchange.requestHeaders.getFirst("client-key") !in clientKeys -> 401 to failure("unknown client key")
                method !in METHODS -> 400 to failure("unknown method $method")
                method == "sms" && body.optString("phoneNumber").isEmpty() -> 400 to failure("sms needs a phone number")
                else -> {
                    val key = UUID.randomUUID().toString()
                    tokens[key] = ""
                    val reply = JSONObject().put("verificationKey", key)
                    if (method == "telegram") reply.put("deepLink", "tg://resolve?domain=$BOT&start=$key")
                    if (method == "whatsapp") reply.put("deepLink", "https://wa.me/$NUMBER?text=$key")
                    200 to reply
                }
            }
        }
        route("/v1/sdk/token") { exchange ->
            when (val token = tokens[exchange.requestHeaders.getFirst("verification-key") ?: ""]) {
                null -> 404 to failure("unknown verification key")
                "" -> 200 to JSONObject().put("token", JSONObject.NULL)
                else -> 200 to JSONObject().put("token", token)
            }
        }
        server.start()
        // The factory is kept for the whole JVM, so it is set once and reads the port of the stand-in
        // started last.
        if (System.getProperty(PORT_PROPERTY) == null) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") ApiHandler() else null }
        }
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
    }

    /** Confirms a pending verification key, as the messenger's bot does, and gives back its new token. */
    fun confirm(verificationKey: String): String {
        val token = UUID.randomUUID().toString()
        check(tokens.replace(verificationKey, "", token)) { "no pending verification $verificationKey" }
        return token
    }

    override fun close() = server.stop(0)

    private fun route(path: String, answer: (HttpExchange) -> Pair<Int, JSONObject>) {
        server.createContext(path) { exchange ->
            val (code, body) = status?.let { it to failure("status $it") } ?: answer(exchange)
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun failure(message: String) = JSONObject().put("error", message)

    /** Sends https URLs for the API's host to the stand-in, with the same path; no other host is reached. */
    private class ApiHandler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host != API_HOST) throw IOException("${url.host} can't be reached in the tests")
            return URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), url.file).openConnection()
        }
    }

    private companion object {
        const val API_HOST = "api.quatator.com"
        const val PORT_PROPERTY = "quatator.api.port"
        const val BOT = "verification_bot"
        const val NUMBER = "15550100000"
        val METHODS = listOf("telegram", "whatsapp", "sms")
    }
}
