package flipboard.toolbox

import java.util.Locale

object Format {
    /** String.format in the default locale; without arguments the text is returned as it is. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String =
            if (args.isEmpty()) format else String.format(Locale.getDefault(), format, *args)
}
