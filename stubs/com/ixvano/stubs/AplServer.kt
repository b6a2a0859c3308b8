// Stand-in for the newsletter ("APL") server, which cannot be had here: a small HTTP server on 127.0.0.1 that
// answers the requests the app makes, from the registrations it has been sent. It keeps data ids, tokens,
// permission flags and opened reports, answers with the APL result codes, and refuses (401) a request whose
// Basic-auth header is not the one it was given for the service.
package com.ixvano.stubs

import com.ixvano.android.photocollection.function.newsletter.api.model.AplResponseBase
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AplServer(private val accounts: Map<String, String>) : AutoCloseable {
    /** One registration: a push token of a service, with its permission flag and the messages reported opened. */
    data class Registration(val serviceId: String, var token: String, var permissionFlag: String?, val opened: MutableList<String> = mutableListOf())

    val registrations = ConcurrentHashMap<String, Registration>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/apl/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val serviceId = body.string("service_id")
        if (serviceId == null || accounts[serviceId] != exchange.requestHeaders.getFirst("Authorization")) {
            exchange.sendResponseHeaders(401, -1)
            return
        }
        val registration = body.string("data_id")?.let { registrations[it] }?.takeIf { it.serviceId == serviceId }
        val answer: Map<String, String?> = when (exchange.requestURI.path.removePrefix("/apl/")) {
            "registerToken" -> UUID.randomUUID().toString().let { dataId ->
                registrations[dataId] = Registration(serviceId, body.string("registration_id")!!, body.string("permission_flag"))
                mapOf("result" to KEY_REGISTERED, "data_id" to dataId)
            }
            "changeToken" -> registration?.let {
                it.token = body.string("registration_id")!!
                mapOf("result" to KEY_CHANGED, "data_id" to body.string("data_id"))
            } ?: NO_DATA_ANSWER
            "setPermissionFlag" -> registration?.let {
                val flag = body.string("permission_flag")
                val changed = it.permissionFlag != flag
                it.permissionFlag = flag
                mapOf("result" to if (changed) PERMISSION_CHANGED else SUCCESS, "data_id" to body.string("data_id"))
            } ?: NO_DATA_ANSWER
            "getConcentInfo" -> registration?.let {
                if (it.permissionFlag == null) mapOf("result" to PERMISSION_NOT_INITIALIZED)
                else mapOf("result" to SUCCESS, "permission_flag" to it.permissionFlag)
            } ?: NO_DATA_ANSWER
            "registerOpeningResult" -> registration?.let {
                it.opened += body.string("xAPL_msg_id")!!
                mapOf("result" to SUCCESS)
            } ?: NO_DATA_ANSWER
            else -> {
                exchange.sendResponseHeaders(404, -1)
                return
            }
        }
        val json = JsonObject(answer.mapValues { JsonPrimitive(it.value) }).toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, json.size.toLong())
        exchange.responseBody.write(json)
    }

    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content

    override fun close() = server.stop(0)

    companion object {
        private const val SUCCESS = AplResponseBase.RESULT_SUCCESS
        private const val KEY_CHANGED = AplResponseBase.RESULT_KEY_CHANGED
        private const val PERMISSION_CHANGED = AplResponseBase.RESULT_PERMISSION_CHANGED
        private const val KEY_REGISTERED = AplResponseBase.RESULT_KEY_REGISTERED
        private const val NO_DATA = AplResponseBase.RESULT_NO_DATA
        private const val PERMISSION_NOT_INITIALIZED = AplResponseBase.RESULT_PERMISSION_NOT_INITIALIZED
        private val NO_DATA_ANSWER = mapOf("result" to NO_DATA, "data_id" to null)
    }
}
