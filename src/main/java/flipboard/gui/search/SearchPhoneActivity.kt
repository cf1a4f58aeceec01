/*
 * Hosts the phone search screen. launch puts an optional search term in the intent, and onCreate
 * reads it back to build a SearchViewPresenter whose content view fills the screen. The start,
 * resume and create hooks each record their time with AppStartTrace before calling the superclass.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.firebase.perf.metrics.AppStartTrace

import flipboard.activities.BaseActivity

class SearchPhoneActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.gui.search.SearchPhoneActivity")
        super.onCreate(savedInstanceState)
        isPendingNavigation = false
        // This is null when the activity was started without the extra, and the presenter receives
        // it unchanged.
        val query = intent.getStringExtra("search_term")
        setContentView(SearchViewPresenter(this, query, false, null).contentView)
    }

    override fun getPageName(): String {
        return "search"
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.gui.search.SearchPhoneActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.gui.search.SearchPhoneActivity")
        super.onStart()
    }

    companion object {
        @JvmStatic
        fun launch(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            // This key must match the one onCreate reads, or the term is lost.
            intent.putExtra("search_term", searchTerm)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }
}
