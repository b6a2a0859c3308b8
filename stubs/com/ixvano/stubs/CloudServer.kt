// Stand-in for the cloud photo API server, which cannot be had here: a small HTTP server on 127.0.0.1 that
// answers the cloud requests the app makes, from the sessions and data it holds. A request must carry the
// bearer token of a session it knows (else 401). It answers "logout" by ending that session, and "getMemory"
// with the user's memory of the day when one is kept for the session (else 404).
package com.ixvano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class CloudServer : AutoCloseable {
    /** The signed-in sessions by user token, each with its memory of the day (a file id), if any. */
    val sessions = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/cloud/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** A session for [token]; [memory] is the file id of its memory of the day. */
    fun signIn(token: String, memory: String? = null) {
        sessions[token] = memory.orEmpty()
    }

    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val memory = token?.let { sessions[it] }
        if (memory == null) {
            exchange.sendResponseHeaders(401, -1)
            return
        }
        when (exchange.requestURI.path.removePrefix("/cloud/")) {
            "logout" -> {
                sessions.remove(token)
                exchange.sendResponseHeaders(200, -1)
            }
            "getMemory" -> if (memory.isEmpty()) exchange.sendResponseHeaders(404, -1) else {
                val body = """{"file_id":"$memory"}""".encodeToByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    override fun close() = server.stop(0)
}
