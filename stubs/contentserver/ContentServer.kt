// Stand-in for the content server the app talks to (feeds, search, item actions, the user's record,
// usage events, ad tracking pixels): a small HTTP server on loopback that serves a JSON data file.
package contentserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the data file's sections as paged feeds and search results, records every request, and
 * applies what the app does (likes, removals, promote-to-cover, muted domains, url negative
 * preferences) to later answers. Data file: `{"user": {...}, "services": [...], "pageSize": n,
 * "sections": [{"section": {...}, "items": [...]}]}`; `{server}` in it stands for [baseUrl]; images
 * lie beside it and are served under /img/.
 */
class ContentServer(private val dataFile: File) {
    private val data: JsonObject = dataFile.reader().use { JsonParser.parseReader(it).asJsonObject }
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val log = mutableListOf<String>()
    private val likes = HashMap<String, Boolean>()
    private val removed = HashSet<Pair<String?, String?>>()
    private val promoted = HashMap<String, String>()
    private val mutedDomains = HashSet<String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String get() = "http://127.0.0.1:" + (server ?: error("not started")).address.port

    fun start(): ContentServer {
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            executor = this@ContentServer.executor
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** Every request so far: "METHOD /path?query", and for a POST a space and the body. */
    fun requests(): List<String> = synchronized(log) { log.toList() }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val body = if (method == "POST") exchange.requestBody.reader().readText() else ""
        synchronized(log) { log.add("$method ${exchange.requestURI}" + if (method == "POST") " $body" else "") }
        val query = params(exchange.requestURI.rawQuery)
        try {
            when {
                method == "GET" && path == "/feed" -> feed(query["section"], query["page"]?.toIntOrNull() ?: 0)?.let { send(exchange, 200, it) }
                        ?: send(exchange, 404, JsonObject().apply { addProperty("message", "no section ${query["section"]}") })
                method == "GET" && path == "/search" -> send(exchange, 200, search(query["q"].orEmpty()))
                method == "GET" && path == "/user" -> send(exchange, 200, data["user"] ?: JsonObject())
                method == "GET" && path.startsWith("/img/") -> image(exchange, path.removePrefix("/img/"))
                method == "GET" && path.startsWith("/track/") -> send(exchange, 200, JsonObject())
                method == "POST" && path in ACTIONS -> {
                    apply(path, if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject)
                    send(exchange, 200, JsonObject().apply { addProperty("success", true) })
                }
                else -> send(exchange, 404, JsonObject().apply { addProperty("message", "unknown $method $path") })
            }
        } catch (e: Exception) {
            send(exchange, 400, JsonObject().apply { addProperty("message", e.toString()) })
        }
    }

    private fun apply(path: String, body: JsonObject) {
        fun s(key: String) = body[key]?.takeUnless { it is JsonNull }?.asString
        synchronized(this) {
            when (path) {
                "/like" -> s("oid")?.let { likes[it] = body["liked"]?.asBoolean ?: true }
                "/remove" -> removed.add(s("section") to s("oid"))
                "/promote" -> s("section")?.let { section -> s("oid")?.let { promoted[section] = it } }
                "/mute" -> s("domain")?.let { mutedDomains.add(it.lowercase()) }
                "/negative" -> if (s("type") == "url") s("id")?.let {
                    if (body["undo"]?.asBoolean == true) mutedDomains.remove(it.lowercase()) else mutedDomains.add(it.lowercase())
                }
            }
            Unit // any other action is only recorded in the log
        }
    }

    private fun sections(): List<JsonObject> = data.getAsJsonArray("sections")?.map { it.asJsonObject }.orEmpty()

    private fun feed(sectionId: String?, start: Int): JsonObject? = synchronized(this) {
        val entry = sections().firstOrNull { it.getAsJsonObject("section")?.get("remoteid")?.asString == sectionId } ?: return null
        val meta = entry.getAsJsonObject("section").deepCopy()
        val items = visible(sectionId, entry.getAsJsonArray("items") ?: JsonArray())
        promoted[sectionId]?.let { oid -> promote(meta, items, oid) }
        val pageSize = data["pageSize"]?.asInt ?: 10
        val end = minOf(items.size, start + pageSize)
        JsonObject().apply {
            add("section", meta)
            add("items", JsonArray().apply { items.subList(minOf(start, end), end).forEach { add(it) } })
            if (end < items.size) addProperty("nextPage", end.toString())
            add("services", data["services"] ?: JsonArray())
        }
    }

    /** Copies of the items the app may still see, with their like state; groups filtered the same way. */
    private fun visible(sectionId: String?, items: JsonArray): List<JsonObject> = items.map { it.asJsonObject }.mapNotNull { item ->
        val id = item["id"]?.asString
        if ((sectionId to id) in removed || muted(item["sourceURL"]?.asString)) return@mapNotNull null
        item.deepCopy().apply {
            likes[id]?.let { addProperty("isLiked", it) }
            getAsJsonArray("items")?.let { add("items", JsonArray().apply { visible(sectionId, it).forEach { child -> add(child) } }) }
        }
    }

    private fun muted(url: String?): Boolean {
        val host = url?.let { runCatching { URI(it).host }.getOrNull() }?.lowercase()?.removePrefix("www.") ?: return false
        return mutedDomains.any { host == it || host.endsWith(".$it") }
    }

    /** The promoted item's image becomes the section's tile image and its cover's. */
    private fun promote(meta: JsonObject, items: List<JsonObject>, oid: String) {
        val all = items + items.flatMap { it.getAsJsonArray("items")?.map { c -> c.asJsonObject }.orEmpty() }
        val item = all.firstOrNull { it["id"]?.asString == oid } ?: return
        val image = item["image"] ?: item.getAsJsonObject("section")?.get("tileImage") ?: return
        meta.add("tileImage", image.deepCopy())
        all.filter { it["type"]?.asString == "sectionCover" }.forEach { cover ->
            (cover.getAsJsonObject("section") ?: JsonObject().also { cover.add("section", it) }).add("tileImage", image.deepCopy())
        }
    }

    /** Sections whose title, description or id hold the words of the query. */
    private fun search(q: String): JsonArray {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val results = JsonArray()
        if (words.isEmpty()) return results
        sections().map { it.getAsJsonObject("section") }.filter { s ->
            val text = listOf("title", "description", "remoteid").joinToString(" ") { s[it]?.asString.orEmpty() }.lowercase()
            words.all { it in text }
        }.forEach { s ->
            results.add(JsonObject().apply {
                listOf("title", "remoteid", "feedType").forEach { k -> s[k]?.let { add(k, it) } }
            })
        }
        return results
    }

    private fun image(exchange: HttpExchange, name: String) {
        val file = File(dataFile.absoluteFile.parentFile, name)
        if (name.contains("..") || !file.isFile) return send(exchange, 404, JsonObject())
        exchange.responseHeaders.add("Content-Type", if (name.endsWith(".png")) "image/png" else "application/octet-stream")
        val bytes = file.readBytes()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun send(exchange: HttpExchange, status: Int, json: JsonElement) {
        val bytes = gson.toJson(json).replace("{server}", baseUrl).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun params(query: String?): Map<String, String> = query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    companion object {
        private val ACTIONS = setOf("/flag", "/negative", "/like", "/flip", "/readlater", "/mute", "/remove", "/promote", "/usage")
    }
}
