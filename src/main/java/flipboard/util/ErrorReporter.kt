package flipboard.util

import android.util.Log

/** Reports errors that the app survives: logged with their tags, never thrown. */
object ErrorReporter {
    @JvmStatic
    fun report(throwable: Throwable, tags: Any?) {
        Log.e("ErrorReporter", "tags=$tags", throwable)
    }
}
