/*
 * Wraps the content server's HTTP API as RxJava Observables: feed, search and user read with GET,
 * and the action methods POST a JSON map and parse a FlapResult. Every server request goes through
 * call, which opens the connection, writes any body and turns a non-2xx status or an empty answer
 * into an IOException. The connection is disconnected in every case. get works apart from call: it
 * hits any absolute URL and hands back the status instead of failing on it.
 */
package flipboard.service

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import flipboard.model.FeedPage
import flipboard.model.FlapResult
import flipboard.model.SearchResultItem
import flipboard.model.UserInfo
import rx.Observable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The content server's API. Each call is made when the Observable is subscribed (the caller picks
 * the scheduler), against the base URL of the `server_url` setting at that moment.
 */
class FlapClient {
    /**
     * serializeNulls sends null map values as JSON null instead of dropping the key, so flagItem
     * with no url still sends "url": null. With HTML escaping off, characters such as < and = go
     * into bodies as they are.
     */
    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    /**
     * The page token is appended only when given, e.g. feed("a b", null) asks for
     * "/feed?section=a+b".
     */
    fun feed(sectionId: String, page: String?): Observable<FeedPage> =
            call("/feed?section=${enc(sectionId)}" + (page?.let { "&page=${enc(it)}" } ?: ""), null, FeedPage::class.java)

    /**
     * The answer is a JSON array, parsed as an array and then turned into a list.
     */
    fun search(query: String): Observable<List<SearchResultItem>> =
            call("/search?q=${enc(query)}", null, Array<SearchResultItem>::class.java).map { it.toList() }

    fun user(): Observable<UserInfo> = call("/user", null, UserInfo::class.java)

    /** Reports an item; type says why ("offensive", "nsfw", "offtopic", ...). */
    fun flagItem(oid: String?, section: String?, url: String?, type: String) =
            post("/flag", mapOf("oid" to oid, "section" to section, "url" to url, "type" to type))

    /** Asks for less of something: type "url" (id is a domain) or "topic" (id is a topic's remote id). */
    fun negativePreferences(type: String, id: String?, section: String?, timestamp: Long, undo: Boolean) =
            post("/negative", mapOf("type" to type, "id" to id, "section" to section, "timestamp" to timestamp, "undo" to undo))

    fun like(oid: String?, liked: Boolean) = post("/like", mapOf("oid" to oid, "liked" to liked))
    fun flip(url: String?, magazineId: String) = post("/flip", mapOf("url" to url, "magazine" to magazineId))
    fun readLater(url: String?, service: String) = post("/readlater", mapOf("url" to url, "service" to service))
    fun muteDomain(domain: String) = post("/mute", mapOf("domain" to domain))
    fun removeItem(section: String?, oid: String?) = post("/remove", mapOf("section" to section, "oid" to oid))
    fun promoteToCover(section: String?, oid: String?) = post("/promote", mapOf("section" to section, "oid" to oid))
    fun usage(event: Map<String, Any?>) = post("/usage", event)

    /** A plain GET of any URL; gives the HTTP status. */
    fun get(url: String): Observable<Int> = Observable.fromCallable {
        val connection = open(url, "GET")
        try {
            // Below 400 the body is read through and thrown away; the status comes back either
            // way, so a 404 yields 404 rather than an error, while connection failures become the
            // Observable's error.
            connection.responseCode.also { if (it < 400) connection.inputStream.use { s -> s.readBytes() } }
        } finally {
            connection.disconnect()
        }
    }

    private fun post(path: String, body: Map<String, Any?>): Observable<FlapResult> = call(path, body, FlapResult::class.java)

    private fun <T> call(path: String, body: Map<String, Any?>?, type: Class<T>): Observable<T> = Observable.fromCallable {
        // A null body means GET, any map (even an empty one) means POST.
        val connection = open(AppPreferences.serverUrl() + path, if (body == null) "GET" else "POST")
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            val status = connection.responseCode
            // E.g. a 500 on like gives "POST /like: HTTP 500".
            if (status !in 200..299) throw IOException("${connection.requestMethod} $path: HTTP $status")
            // Gson gives null for an empty stream, which the elvis turns into an error rather than
            // emitting null.
            connection.inputStream.reader().use { gson.fromJson(it, type) } ?: throw IOException("$path: empty answer")
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: String, method: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 10_000
        readTimeout = 20_000
        // Reads FlipboardManager.instance, so every request needs the manager to exist already.
        setRequestProperty("User-Agent", FlipboardManager.instance.userAgent)
    }

    /**
     * Form encoding: a space becomes "+", not "%20".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
