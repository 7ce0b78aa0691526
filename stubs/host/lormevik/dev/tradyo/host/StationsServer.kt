// Stand-in for the radio's stations API and its stream hosts (runs and tests only): a small plain-JDK
// HTTP server on 127.0.0.1. GET /api/v1/stations answers {"data":[...]} from a stations JSON file,
// with "{{origin}}" in it replaced by this server's own address; any other path is served from the
// streams folder. A stations file that cannot be read or parsed is answered with a 500.
package lormevik.dev.tradyo.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class StationsServer(
    private val stationsFile: File = File("stubs/stations/stations.json"),
    private val streamsDir: File = File("stubs/stations"),
    port: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val origin: String get() = "http://127.0.0.1:${server.address.port}"
    val stationsUrl: String get() = "$origin/api/v1/stations"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): StationsServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod != "GET") return exchange.sendResponseHeaders(405, -1)
        if (path == "/api/v1/stations") {
            val body = runCatching {
                val text = stationsFile.readText().replace("{{origin}}", origin)
                // The parse only checks that a data array exists; the text itself is sent, so the
                // file's formatting reaches the client unchanged.
                JSONObject(text).getJSONArray("data")
                text
            }.getOrNull()
            if (body == null) return send(exchange, 500, "application/json", """{"error":"stations unavailable"}""".toByteArray())
            return send(exchange, 200, "application/json", body.toByteArray())
        }
        val file = File(streamsDir, path.trimStart('/')).canonicalFile
        // A path that resolves outside streamsDir, such as one with ../ in it, gets the same 404
        // as a missing file.
        if (!file.isFile || !file.path.startsWith(streamsDir.canonicalPath)) return exchange.sendResponseHeaders(404, -1)
        send(exchange, 200, if (file.name.endsWith(".wav")) "audio/wav" else "application/octet-stream", file.readBytes())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
