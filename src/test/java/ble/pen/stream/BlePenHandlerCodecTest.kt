/*
 * Drives BlePenHandler directly with messages against a started Robolectric AAC decoder wrapped in
 * a CodecInputQueue, and checks where each message's input ends up. RecordingCodec replaces the
 * codec's secure-queue native call with one that only keeps each CryptoInfo it receives. The test
 * is one sequence that shares the queue's pendingException, its condition and the static
 * paramsPool. Inputs are sent first, then flag combinations the codec refuses, then other message
 * kinds, and last the message that opens the condition.
 */
package ble.pen.stream

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BlePenHandlerCodecTest.RecordingCodec::class])
class BlePenHandlerCodecTest {
    /** Robolectric's codec has no secure queue: this records what reaches it. */
    @Implements(MediaCodec::class)
    class RecordingCodec : ShadowMediaCodec() {
        /**
         * Filled in arrival order, one entry per secure call.
         */
        val secureInputs = mutableListOf<MediaCodec.CryptoInfo>()

        /**
         * Takes the place of the native secure-queue call, records the info and does nothing else.
         */
        @Implementation
        protected fun native_queueSecureInputBuffer(index: Int, offset: Int, info: MediaCodec.CryptoInfo, timeUs: Long, flags: Int) {
            secureInputs += info
        }
    }

    @Test
    fun messagesQueueOnCodecKeepFirstErrorAndReturnInputsToPool() {
        // The codec is configured and started first, so that dequeueInputBuffer hands out real
        // indexes.
        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), null, null, 0)
        codec.start()
        val queue = CodecInputQueue(codec)
        val handler = BlePenHandler(queue, Looper.getMainLooper(), 0)
        // handleMessage is called directly, so each message is handled synchronously without
        // idling the looper; obj becomes the message payload.
        fun send(what: Int, obj: Any? = null) = handler.handleMessage(Message.obtain(handler, what, obj))
        // The pool is static, so it is emptied first and the final list then holds only this
        // test's inputs.
        CodecInputQueue.paramsPool.clear()

        // An end-of-stream input on a real index, sent as message 1, must come out of the codec as
        // an output buffer carrying that flag.
        val input = QueuedInput().apply { index = codec.dequeueInputBuffer(0); flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM }
        send(1, input)
        val info = MediaCodec.BufferInfo()
        codec.dequeueOutputBuffer(info, 0) // the output format is reported first
        assertTrue(codec.dequeueOutputBuffer(info, 0) >= 0)
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, info.flags)
        // Secure input goes to the codec's secure queue with its crypto info, plain input never.
        val secure = QueuedInput().apply { index = codec.dequeueInputBuffer(0) }
        // Message 2 takes the secure path, and the recorded entry is compared with the
        // QueuedInput's own cryptoInfo.
        send(2, secure)
        assertEquals(listOf(secure.cryptoInfo), Shadow.extract<RecordingCodec>(codec).secureInputs)

        // End of stream together with decode-only is refused by the codec itself.
        fun refused() = QueuedInput().apply { flags = MediaCodec.BUFFER_FLAG_DECODE_ONLY or MediaCodec.BUFFER_FLAG_END_OF_STREAM }
        // The refused input keeps its default index, and the codec's flag check rejects it before
        // anything is queued.
        val refusedSecure = refused()
        send(2, refusedSecure)
        // The handler stores the failure instead of throwing, so handleMessage returns normally.
        val first = queue.pendingException.get()
        assertTrue(first is MediaCodec.InvalidBufferFlagsException)
        val later = refused()
        // A second refusal through message 1 and a message 7 both leave the stored exception
        // alone, so pendingException keeps the earliest failure until it is cleared.
        send(1, later)
        send(7)
        assertSame(first, queue.pendingException.get())
        // Cleared by hand, because otherwise the first-error rule would hide the next failure.
        queue.pendingException.set(null)
        // A parameter bundle whose audio session id is not a number is recorded as
        // IllegalArgumentException, and getAndSet clears it again for the next check.
        send(4, Bundle().apply { putString(MediaFormat.KEY_AUDIO_SESSION_ID, "none") })
        assertTrue(queue.pendingException.getAndSet(null) is IllegalArgumentException)
        // Message 9 records an exception whose message is its what value.
        send(9)
        assertEquals("9", queue.pendingException.get()!!.message)

        // block() would wait on the paused clock: the condition's state is read instead.
        assertFalse(ReflectionHelpers.getField<Boolean>(queue.condition, "mCondition"))
        // Message 3 opens the condition.
        send(3)
        assertTrue(ReflectionHelpers.getField<Boolean>(queue.condition, "mCondition"))
        // Every QueuedInput handled goes back to the pool in the order it was sent, whether it was
        // queued, recorded as secure or refused, which makes four.
        assertEquals(listOf(input, secure, refusedSecure, later), CodecInputQueue.paramsPool.toList())
    }
}
