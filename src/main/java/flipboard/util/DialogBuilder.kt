package flipboard.util

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.core.R

/**
 * An AlertDialog holding a list of rows, with a Cancel button and, when a done listener is set, a
 * Done button. Without a done listener a tapped row closes the dialog and then runs its action; with
 * one the rows are a checklist: they run their action and the dialog stays until Done.
 * Cancel, back and a tap outside call the cancel listener; closing through a row or Done does not.
 */
class DialogBuilder(private val activity: Activity) {
    object DialogBuilderFactory {
        fun create(activity: Activity) = DialogBuilder(activity)
    }

    class ActionItemViewHolder(val rowView: View, val titleView: TextView, val checkView: View)

    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val builder = AlertDialog.Builder(activity)
            .setView(ScrollView(activity).apply { addView(rows) })
            .setNegativeButton(R.string.dialog_cancel) { d, _ -> d.cancel() }
    private var onDone: View.OnClickListener? = null

    val dialog: AlertDialog by lazy {
        builder.create().apply {
            val done = onDone
            if (done != null) setOnShowListener { getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(done) }
        }
    }

    fun setTitle(titleRes: Int) {
        builder.setTitle(titleRes)
    }

    fun addItem(titleRes: Int, action: () -> Unit): ActionItemViewHolder = addTextItem(activity.getString(titleRes)) { action() }

    fun addTextItem(title: CharSequence, action: (ActionItemViewHolder) -> Unit): ActionItemViewHolder {
        val row = inflate(R.layout.dialog_action_row)
        val holder = ActionItemViewHolder(row, row.findViewById(R.id.dialog_row_title), row.findViewById(R.id.dialog_row_check))
        holder.titleView.text = title
        row.setOnClickListener {
            if (onDone == null) dialog.dismiss()
            action(holder)
        }
        addView(row)
        return holder
    }

    /** Inflates a row layout for addView. */
    fun inflate(layoutRes: Int): View = LayoutInflater.from(activity).inflate(layoutRes, rows, false)

    fun addView(view: View) = rows.addView(view)

    fun setOnDoneClickListener(listener: View.OnClickListener) {
        onDone = listener
        builder.setPositiveButton(R.string.dialog_done, null)
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener) {
        builder.setOnCancelListener(listener)
    }

    fun show() = dialog.show()
}
