// Stand-in for the OpenID provider, a sign-in service that is not rebuilt: an HTTPS server on 127.0.0.1 (with
// the TLS context the run gives it) that serves the authorization endpoint of the code flow. GET /authorize shows
// the sign-in form; the form's POST, with the account typed in, redirects to the client's redirect URI with a new
// code and the request's state for a known account, or with error=access_denied for any other. An unknown client
// or redirect URI gets 400. Each code it issues is handed to [grant], so that the services which trust this provider
// (the cloud stand-in) accept it as the user's session, as in service.
package com.ixvano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext

class OidcProviderServer(
    tls: SSLContext, private val clientId: String, private val redirectUri: String, private val accounts: Set<String>,
    private val grant: (String) -> Unit = {},
) : AutoCloseable {
    /** The codes issued, with the account each was issued for. */
    val codes = ConcurrentHashMap<String, String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "https://127.0.0.1:${server.address.port}/"

    init {
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/authorize") { exchange -> exchange.use { authorize(it) } }
        server.start()
    }

    private fun form(text: String): Map<String, String> = text.split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun authorize(exchange: HttpExchange) {
        val post = exchange.requestMethod == "POST"
        val params = form(if (post) exchange.requestBody.readBytes().decodeToString() else exchange.requestURI.rawQuery.orEmpty())
        if (params["client_id"] != clientId || params["redirect_uri"] != redirectUri || params["response_type"] != "code") {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        if (!post) {
            val fields = params.entries.joinToString("") { (k, v) -> """<input type="hidden" name="$k" value="$v">""" }
            val page = """<html><body><form method="post" action="/authorize">$fields<input name="account"><button>Sign in</button></form></body></html>"""
                .encodeToByteArray()
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.write(page)
            return
        }
        val state = params["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        val account = params["account"]
        val location = if (account != null && account in accounts) {
            val code = UUID.randomUUID().toString()
            codes[code] = account
            grant(code)
            "$redirectUri?code=$code$state"
        } else {
            "$redirectUri?error=access_denied$state"
        }
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
    }

    override fun close() = server.stop(0)
}
