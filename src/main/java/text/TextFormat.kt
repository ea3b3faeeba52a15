package text

/** Builds the texts the app sends: a prefix, then values joined by a separator. */
object TextFormat {
    // format("pInfo:", 80, 3, "@#") gives "pInfo:80@#3".
    @JvmStatic
    fun format(prefix: String, first: Any?, second: Any?, separator: String): String =
        "$prefix$first$separator$second"

    // formatPair("f(", a, b, ", ", ")") gives "f(a, b)".
    @JvmStatic
    fun formatPair(prefix: String, first: Any?, second: Any?, separator: String, suffix: String): String =
        "$prefix$first$separator$second$suffix"

    // A builder holding prefix, value and separator, for the fields that follow.
    @JvmStatic
    fun startBuilder(value: Any?, prefix: String, separator: String): StringBuilder =
        StringBuilder(prefix).append(value).append(separator)
}
