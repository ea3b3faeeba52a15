package ble.pen.stream

import android.media.MediaCodec

/** One input buffer to queue on the codec (cryptoInfo for secure input); reused from
 *  CodecInputQueue.paramsPool. */
class QueuedInput {
    @JvmField
    var index = 0

    @JvmField
    var size = 0

    @JvmField
    var presentationTimeUs = 0L

    @JvmField
    var flags = 0

    @JvmField
    val cryptoInfo = MediaCodec.CryptoInfo()
}
