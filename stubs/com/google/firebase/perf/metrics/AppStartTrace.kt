// Stand-in for the performance SDK's AppStartTrace: takes the launcher-activity marks and, with no
// performance service here, sends them nowhere.
package com.google.firebase.perf.metrics

object AppStartTrace {
    @JvmStatic
    fun setLauncherActivityOnCreateTime(activity: String) {}

    @JvmStatic
    fun setLauncherActivityOnStartTime(activity: String) {}

    @JvmStatic
    fun setLauncherActivityOnResumeTime(activity: String) {}
}
