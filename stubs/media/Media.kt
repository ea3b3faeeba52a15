// Stand-ins for renamed media library common types (no registry serves them under these names):
// the format (n is its sample MIME type), MIME type to track type, and the parser exception.
package media

import java.io.IOException

class p_2(@JvmField val n: String?)

object G_2 {
    /** The track type of a MIME type by its top-level type: 1 audio, 2 video, 3 text, 4 image,
     *  -1 unknown. */
    @JvmStatic
    fun h(mimeType: String?): Int = when (mimeType?.substringBefore('/')) {
        "audio" -> 1
        "video" -> 2
        "text" -> 3
        "image" -> 4
        else -> -1
    }
}

/** Thrown when a manifest or stream cannot be parsed. */
class H_2(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        /** The exception for a malformed manifest. */
        @JvmStatic
        fun b(message: String?, cause: Throwable?): H_2 = H_2(message, cause)
    }
}
