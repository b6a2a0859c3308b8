// Stand-in for the cloud photo API server, which cannot be had here: a small HTTP server on 127.0.0.1 that
// answers the cloud requests the app makes, from the sessions and data it holds. A request must carry the
// bearer token of a session it knows (else 401). It answers "logout" by ending that session, and "getMemory"
// with the user's memory of the day when one is kept for the session (else 404). An upload gets a temporary id
// and a signed URL; the bytes PUT there are kept under that id, and "uploadComplete" files them under a new file
// id. A completion for a temporary id it never issued is refused with 405, the cloud's "file not found". It also
// serves the app's file server: GET /version_info.json answers the version info that the run gives it (404 while
// it has none).
package com.ixvano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class CloudServer : AutoCloseable {
    /** The signed-in sessions by user token, each with its memory of the day (a file id), if any. */
    val sessions = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicInteger()

    /** The uploads begun, by temporary id: the request's JSON, and the bytes once PUT. */
    val uploads = ConcurrentHashMap<String, Pair<String, ByteArray?>>()

    /** The files uploaded, by file id: the upload request's JSON and the file's bytes. */
    val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    /** The file server's version info (JSON), if the run gave one. */
    @Volatile
    var versionInfo: String? = null

    /** Called with each PUT's temporary id before its bytes are kept. */
    @Volatile
    var beforePut: (String) -> Unit = {}

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/cloud/") { exchange -> exchange.use { handle(it) } }
        server.createContext("/version_info.json") { exchange ->
            exchange.use { versionInfo?.let { info -> json(it, info) } ?: it.sendResponseHeaders(404, -1) }
        }
        server.createContext("/signed/") { exchange ->
            exchange.use {
                val id = it.requestURI.path.removePrefix("/signed/")
                val upload = uploads[id]
                if (it.requestMethod != "PUT" || upload == null) it.sendResponseHeaders(404, -1) else {
                    val bytes = it.requestBody.readBytes()
                    beforePut(id)
                    uploads[id] = upload.first to bytes
                    it.sendResponseHeaders(200, -1)
                }
            }
        }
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
            "getMemory" -> if (memory.isEmpty()) exchange.sendResponseHeaders(404, -1) else json(exchange, """{"file_id":"$memory"}""")
            "upload" -> {
                val id = "temp-${ids.incrementAndGet()}"
                uploads[id] = exchange.requestBody.readBytes().decodeToString() to null
                json(exchange, """{"temp_file_id":"$id","signed_url":"${url}signed/$id"}""")
            }
            "uploadComplete" -> {
                val id = Regex("\"temp_file_id\"\\s*:\\s*\"([^\"]*)\"").find(exchange.requestBody.readBytes().decodeToString())?.groupValues?.get(1)
                val upload = id?.let { uploads.remove(it) }
                val bytes = upload?.second
                if (bytes == null) exchange.sendResponseHeaders(405, -1) else {
                    val fileId = "file-${ids.incrementAndGet()}"
                    files[fileId] = upload.first to bytes
                    json(exchange, """{"file_id":"$fileId"}""")
                }
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun json(exchange: HttpExchange, text: String) {
        val body = text.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
