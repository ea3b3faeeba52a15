package ble.pen.stream

import android.media.MediaCodec
import android.os.ConditionVariable
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicReference

/**
 * What a kind-0 BlePenHandler works on: the codec its messages queue input on, the first error
 * they met (later ones are dropped) and the condition opened once earlier messages are handled.
 */
class CodecInputQueue(@JvmField val codec: MediaCodec) {
    @JvmField
    val pendingException = AtomicReference<RuntimeException?>()

    @JvmField
    val condition = ConditionVariable()

    companion object {
        // Secure input is queued under this lock.
        @JvmField
        val queueLock = Any()

        // Used QueuedInputs wait here to be reused.
        @JvmField
        val paramsPool = ArrayDeque<QueuedInput>()
    }
}
