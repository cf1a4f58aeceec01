package flipboard.gui.search

import android.annotation.SuppressLint
import android.os.SystemClock
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.section.SectionLinkNavigator
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtil
import rx.Subscription

/**
 * The search screen: a search field over the list of results. The screen's term is searched at
 * once; each change of the field searches again, and an empty field clears the list. A tapped
 * result opens its section.
 */
class SearchViewPresenter(private val activity: BaseActivity, query: String?, showKeyboard: Boolean, navFrom: String?) {
    private val navFrom = navFrom ?: "search"
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.search_view, null)
    private val field: EditText = contentView.findViewById(R.id.search_field)
    private val results = ArrayList<SearchResultItemHandler>()
    private val adapter = ResultAdapter()
    private var request: Subscription? = null
    private var resultsTime = 0L

    init {
        val list = contentView.findViewById<RecyclerView>(R.id.search_results)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                request?.unsubscribe()
            }
        })
        SearchUsage.logEnterBar()
        field.setText(query)
        search(query.orEmpty(), "initial")
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                SearchUsage.logInteract(text, null, "typing")
                if (text.isBlank()) {
                    request?.unsubscribe()
                    show(emptyList())
                    SearchUsage.events.post(SearchUsage.SearchEvent.Clear())
                } else {
                    search(text, "typed")
                }
            }
        })
        if (showKeyboard) {
            field.requestFocus()
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    /** Searches the server for the trimmed input; the answer to an older input is dropped. */
    private fun search(userInput: String, searchType: String) {
        request?.unsubscribe()
        val term = userInput.trim()
        if (term.isEmpty()) return
        SearchUsage.events.post(SearchUsage.SearchEvent.Start())
        val started = SystemClock.elapsedRealtime()
        request = ColorUtil.applySchedulers(FlipboardManager.instance.flap().client().search(term)).subscribe({ items ->
            show(items.map { SearchResultItemHandler(term, it) })
            resultsTime = SystemClock.elapsedRealtime()
            SearchUsage.events.post(SearchUsage.SearchEvent.Results(items, term))
            // The first result is the top result.
            SearchUsage.logReceive(term, userInput, items.size, searchType, minOf(items.size, 1), navFrom, resultsTime - started, 1)
        }, {
            show(emptyList())
            SearchUsage.logReceive(term, userInput, 0, searchType, 0, navFrom, SystemClock.elapsedRealtime() - started, 0)
        })
    }

    private fun show(rows: List<SearchResultItemHandler>) {
        results.clear()
        results.addAll(rows)
        adapter.notifyDataSetChanged()
    }

    private fun open(position: Int) {
        if (position !in results.indices) return
        val row = results[position]
        val item = row.searchResultItem
        SearchUsage.logNavigate(row.query.orEmpty(), field.text.toString(), position, item, if (position == 0) 1 else 0,
                navFrom, SystemClock.elapsedRealtime() - resultsTime)
        SectionLinkNavigator(item.remoteid, null, null).open(activity, "search")
    }

    private inner class ResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = results.size

        override fun getItemViewType(position: Int) = results[position].viewType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_row, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = results[position].searchResultItem
            holder.itemView.findViewById<TextView>(R.id.search_result_title).text = item.title
            holder.itemView.findViewById<TextView>(R.id.search_result_kind).text = item.feedType
            holder.itemView.setOnClickListener { open(holder.adapterPosition) }
        }
    }
}
