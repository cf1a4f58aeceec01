// Stand-in for the analytics SDK's FirebaseAnalytics: one per application, records each logged event.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor(val context: Context) {
    data class Event(val name: String, val params: Bundle?)

    object Param {
        const val CONTENT_TYPE = "content_type"
    }

    private val logged = mutableListOf<Event>()

    /** The events so far, oldest first; each holds a copy of the parameters it was logged with. */
    val events: List<Event>
        get() = synchronized(logged) { logged.toList() }

    fun logEvent(name: String, params: Bundle?) {
        synchronized(logged) { logged.add(Event(name, params?.let { Bundle(it) })) }
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics {
            // A new application (each Robolectric test has its own) gets a fresh recorder.
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: FirebaseAnalytics(app).also { instance = it }
        }
    }
}
