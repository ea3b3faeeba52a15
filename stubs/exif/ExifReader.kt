// Stand-in for the media library's renamed EXIF reader; androidx.exifinterface does the reading.
package exif

import androidx.exifinterface.media.ExifInterface
import java.io.InputStream
import java.nio.ByteOrder

class ExifReader(input: InputStream) {
    private val exif = ExifInterface(input)

    // androidx hands out values already decoded, so no caller needs the file's own order.
    val byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN

    fun getAttribute(tag: String): Attribute? = exif.getAttribute(tag)?.let { Attribute(it) }

    class Attribute(val value: String) {
        fun getIntValue(byteOrder: ByteOrder): Int = value.toInt()
    }
}
