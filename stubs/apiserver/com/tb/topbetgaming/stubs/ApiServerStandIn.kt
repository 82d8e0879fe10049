// Stand-in for the domain server behind ApiClientRelease, which can't be had here: it serves, on this
// machine, the domain list it is given at /urls ({"data": [..]}, or {} for none), the URL it is given
// at /url ({"url": ..}), and a page at any other path, as a site would, so that baseUrl + "site" can
// stand in the list; all with the status it is given. It keeps the paths asked for. Point the app at
// it with the setting api.baseUrl = baseUrl.
package com.tb.topbetgaming.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ApiServerStandIn(var domains: List<String>? = emptyList(), var url: String? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    var status = 200
    val requested: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/urls") { it.answer(Gson().toJson(mapOf("data" to domains))) }
        server.createContext("/url") { it.answer(Gson().toJson(mapOf("url" to url))) }
        server.createContext("/") { it.answer("<html><body>site</body></html>") }
        server.start()
    }

    private fun HttpExchange.answer(body: String) {
        requested += requestURI.path
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
