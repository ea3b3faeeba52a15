// Stand-ins for renamed media library common types (no registry serves them under those names):
// the format (with its sample MIME type), MIME type to track type, and the parser exception.
package media

import java.io.IOException

class Format(@JvmField val sampleMimeType: String?)

object MimeTypes {
    /** The track type of a MIME type by its top-level type: 1 audio, 2 video, 3 text, 4 image,
     *  -1 unknown. */
    @JvmStatic
    fun getTrackType(mimeType: String?): Int = when (mimeType?.substringBefore('/')) {
        "audio" -> 1
        "video" -> 2
        "text" -> 3
        "image" -> 4
        else -> -1
    }
}

/** Thrown when a manifest or stream cannot be parsed. */
class ParserException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        /** The exception for a malformed manifest. */
        @JvmStatic
        fun createForMalformedManifest(message: String?, cause: Throwable?): ParserException =
            ParserException(message, cause)
    }
}
