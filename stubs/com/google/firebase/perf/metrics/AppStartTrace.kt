// Stand-in for the performance SDK's AppStartTrace: records each launcher-activity mark it is given.
package com.google.firebase.perf.metrics

import android.os.SystemClock

object AppStartTrace {
    /** phase is "onCreate", "onStart" or "onResume". */
    data class Mark(val phase: String, val activity: String, val uptimeMillis: Long)

    private val recorded = mutableListOf<Mark>()

    /** The marks so far, oldest first. */
    @JvmStatic
    val marks: List<Mark>
        get() = synchronized(recorded) { recorded.toList() }

    @JvmStatic
    fun setLauncherActivityOnCreateTime(activity: String) = mark("onCreate", activity)

    @JvmStatic
    fun setLauncherActivityOnStartTime(activity: String) = mark("onStart", activity)

    @JvmStatic
    fun setLauncherActivityOnResumeTime(activity: String) = mark("onResume", activity)

    private fun mark(phase: String, activity: String) {
        synchronized(recorded) { recorded.add(Mark(phase, activity, SystemClock.uptimeMillis())) }
    }
}
