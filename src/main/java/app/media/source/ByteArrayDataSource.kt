/*
 * Serves an in-memory byte array to Android media playback as a MediaDataSource, copying each
 * requested range out of the array. All three methods are synchronized on the instance, and close
 * has nothing to release.
 */
package app.media.source

import android.media.MediaDataSource

class ByteArrayDataSource(private val data: ByteArray) : MediaDataSource() {
    @Synchronized
    override fun close() {}
    @Synchronized
    override fun getSize(): Long = data.size.toLong()
    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= data.size) {
            return -1 //EOF
        }
        var readSize = size
        // Clamps to the bytes left: 10 bytes, position 8, size 5 copies 2.
        if (position + size > data.size) {
            readSize -= ((position + size) - data.size).toInt()
        }
        // The Int conversion fits because position is already known to be below data.size.
        System.arraycopy(data, position.toInt(), buffer, offset, readSize)
        return readSize
    }
}
