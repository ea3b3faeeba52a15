// Stand-ins for renamed media library utilities (no registry serves them under those names): the
// SDK level, track type names and info logging.
package media

import android.os.Build
import android.util.Log

object Util {
    /** The device's SDK level. */
    @JvmStatic
    val SDK_INT: Int
        get() = Build.VERSION.SDK_INT

    /** The name of a track type, as MimeTypes.getTrackType numbers them. */
    @JvmStatic
    fun getTrackTypeString(trackType: Int): String = when (trackType) {
        1 -> "audio"
        2 -> "video"
        3 -> "text"
        4 -> "image"
        else -> "?"
    }
}

object MediaLog {
    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }
}
