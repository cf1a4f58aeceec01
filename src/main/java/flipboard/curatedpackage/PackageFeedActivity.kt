/*
 * Hosts a package feed screen for the section id passed in the intent, and finishes at once when
 * that id is missing. onCreate builds the SectionFeedView presenter from the stored section and
 * the nav-from extra, then shows its root view. onResume resumes a paused section state or starts
 * a new one, then reports the visible items. onPause pauses instead of stopping when the presenter
 * has set navigatedAway, so returning to the screen resumes the same session.
 */
package flipboard.curatedpackage

import android.os.Bundle
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.activities.BaseActivity
import flipboard.service.FlipboardManager

class PackageFeedActivity : BaseActivity() {
    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"
    }

    private lateinit var presenter: SectionFeedView

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime(PackageFeedActivity::class.java.canonicalName)
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        if (sectionId == null) {
            finish()
            return
        }
        setupWindow()

        val section = FlipboardManager.instance.getSectionStore().getSection(sectionId)
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        presenter = SectionFeedView(this, section, navFrom)
        setContentView(presenter.rootView)
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(PackageFeedActivity::class.java.canonicalName)
        super.onResume()
        presenter.run {
            if (sectionState.timer.isPaused) {
                sectionState.resume()
            } else {
                sectionState.start(section, navFrom)
            }
            adapter.reportVisibleItems()
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.run {
            if (navigatedAway) {
                sectionState.pause()
                // The flag is cleared so that a later pause that is not a navigation away stops
                // the session.
                navigatedAway = false
            } else {
                sectionState.stop(section, navFrom)
            }
        }
    }

    override fun getPageName(): String = "package_feed"

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(PackageFeedActivity::class.java.canonicalName)
        super.onStart()
    }
}
