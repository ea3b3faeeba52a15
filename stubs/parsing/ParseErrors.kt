// Stand-in for the media library's renamed parser error.
package parsing

import java.io.IOException

class ParseErrors(message: String?, cause: Throwable?, val contentIsMalformed: Boolean) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun malformed(message: String?, cause: Throwable?) = ParseErrors(message, cause, true)
    }
}
