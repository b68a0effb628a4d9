// Stand-in for the app's server (which can't be had here): a small HTTP server on loopback that
// answers the API paths the app calls from a data folder:
//   <data>/albums/<album id>.json  an album's data (code, event_code, size, type, music, orders),
//   <data>/files/<name>            the files: page images, music and logos,
//   <data>/events/<event code>.json an event's item changes ({"items": [{"type", "id", "data"}]}).
// albums/update answers an album's data, albums/image the download urls of the images asked for
// by id (400 for an id it does not know), albums/file one file by its id, pellevia-events/update an
// event's item changes (none when it has no file), and files/<name> serves the files.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class PelleviaServer(private val data: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base url of the API, for the app's setting pellevia.api.url. */
    val baseUrl: String get() = "http://localhost:${server.address.port}/"

    /** Where the files are served, for the album's public path. */
    val filesUrl: String get() = baseUrl + "files/"

    init {
        server.createContext("/albums/update") { exchange -> albumUpdate(exchange) }
        server.createContext("/albums/image") { exchange -> imageUrls(exchange) }
        server.createContext("/albums/file") { exchange -> fileById(exchange) }
        server.createContext("/pellevia-events/update") { exchange -> eventChanges(exchange) }
        server.createContext("/files/") { exchange -> file(exchange, exchange.requestURI.path.removePrefix("/files/").trimStart('/')) }
    }

    fun start(): PelleviaServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun albums(): List<JsonObject> = File(data, "albums").listFiles { f -> f.extension == "json" }
        ?.map { JsonParser.parseString(it.readText()).asJsonObject } ?: emptyList()

    /** Each file of every album's pages, by its id: its stored name (name and extension). */
    private fun fileNames(): Map<String, String> = albums().flatMap { album ->
        album.getAsJsonArray("orders").flatMap { page -> page.asJsonObject.getAsJsonArray("jvt_file_connectors") }
            .map { it.asJsonObject.getAsJsonObject("jvt_file") }
    }.associate { it.get("code").asString to it.get("name").asString + it.get("extension").asString }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun albumUpdate(exchange: HttpExchange) {
        val albumId = form(exchange)["album_id"]
        val album = albums().firstOrNull { it.get("code").asString == albumId }
            ?: return json(exchange, 400, """{"message":"unknown album"}""")
        json(exchange, 200, Gson().toJson(mapOf("data" to album)))
    }

    private fun imageUrls(exchange: HttpExchange) {
        val request = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        val names = fileNames()
        val ids = request.getAsJsonArray("image_ids")?.map { it.asJsonObject.get("id").asString } ?: emptyList()
        if (ids.any { it !in names }) return json(exchange, 400, """{"message":"unknown image"}""")
        json(exchange, 200, Gson().toJson(mapOf("image_urls" to ids.associate { filesUrl + names[it] to names[it] })))
    }

    private fun eventChanges(exchange: HttpExchange) {
        val eventCode = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject.get("event_code")?.asString
        val changes = File(data, "events/$eventCode.json")
        json(exchange, 200, if (changes.isFile) changes.readText() else """{"items":[]}""")
    }

    private fun fileById(exchange: HttpExchange) {
        val name = fileNames()[form(exchange)["file_id"]] ?: return json(exchange, 404, """{"message":"unknown file"}""")
        exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"$name\"")
        file(exchange, name)
    }

    // A file asked for by its name without the extension (as music and logos are) is found too.
    private fun file(exchange: HttpExchange, name: String) {
        val folder = File(data, "files")
        val file = File(folder, name).takeIf { it.isFile }
            ?: folder.listFiles { f -> f.nameWithoutExtension == name }?.singleOrNull() ?: File(folder, name)
        if (name.contains("/") || !file.isFile) return json(exchange, 404, """{"message":"no such file"}""")
        send(exchange, 200, file.readBytes())
    }

    private fun json(exchange: HttpExchange, code: Int, body: String) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        send(exchange, code, body.toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
