package flipboard.toolbox

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** Resource and view helpers shared by the screens. */
object ColorUtil {
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** A drawable or colour resource as a drawable; shared with other users of the same resource. */
    @JvmStatic
    fun getDrawable(context: Context, drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

    /** Like [getDrawable], but a private copy that may be tinted or animated without touching others. */
    @JvmStatic
    fun loadDrawable(context: Context, drawableRes: Int): Drawable? = getDrawable(context, drawableRes)?.mutate()

    /** Sets the text (null as empty) and leaves the visibility alone. */
    @JvmStatic
    fun setText(textView: TextView, text: CharSequence?) {
        textView.text = text ?: ""
    }

    /** Shows the text, or hides the view (GONE) when the text is null or empty. */
    @JvmStatic
    fun setTextOrGone(textView: TextView, text: CharSequence?) {
        textView.text = text
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Delivers the observable's items on the main thread. */
    @JvmStatic
    fun <T> onMainThread(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /** Does the work on the io scheduler and delivers the result on the main thread. */
    @JvmStatic
    fun <T> applySchedulers(observable: Observable<T>): Observable<T> =
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
