package flipboard.util

import android.os.Build

object VideoUtil {
    /** The inline player needs API 16 (Jelly Bean) or later. */
    @JvmStatic
    fun canPlayVideo(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
}
