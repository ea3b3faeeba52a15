// Stand-ins for renamed media library utilities (no registry serves them under these names): the
// SDK level, track type names and info logging.
package media

import android.os.Build
import android.util.Log

object z_2 {
    /** The device's SDK level. */
    @JvmStatic
    val a_2: Int
        get() = Build.VERSION.SDK_INT

    /** The name of a track type, as media.G_2.h numbers them. */
    @JvmStatic
    fun E(trackType: Int): String = when (trackType) {
        1 -> "audio"
        2 -> "video"
        3 -> "text"
        4 -> "image"
        else -> "?"
    }
}

object l_2 {
    @JvmStatic
    fun p(tag: String, message: String) {
        Log.i(tag, message)
    }
}
