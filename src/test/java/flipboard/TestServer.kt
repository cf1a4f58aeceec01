package flipboard

import android.os.Looper
import com.google.gson.JsonParser
import contentserver.ContentServer
import flipboard.service.AppPreferences
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs the content server stand-in on the sample data for one test and points the app at it. */
class TestServer(private val data: String = "stubs/contentserver/sample/feed.json") : ExternalResource() {
    lateinit var server: ContentServer

    override fun before() {
        server = start(File(data))
    }

    /** Starts another server on this JSON text and points the app at it instead; the test stops it. */
    fun serve(json: String) = start(File.createTempFile("data", ".json").apply { writeText(json); deleteOnExit() })

    private fun start(file: File) = ContentServer(file).start().also {
        AppPreferences.getSharedPreferences().edit().putString("server_url", it.baseUrl).commit()
    }

    override fun after() = server.stop()

    /** The requests the server got whose line starts with [prefix], e.g. "POST /flag". */
    fun requests(prefix: String) = server.requests().filter { it.startsWith(prefix) }

    /** The usage events the server got with this action, each field as its JSON text (null for null). */
    fun usage(action: String) = requests("POST /usage ").map { JsonParser.parseString(it.substringAfter("/usage ")).asJsonObject }
            .filter { it["event_action"].asString == action }.map { o -> o.entrySet().associate { it.key to it.value.takeUnless { v -> v.isJsonNull }?.asString } }
}

/** Idles the main looper while background work runs, until [done] holds (or fails after 10 s). */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}
