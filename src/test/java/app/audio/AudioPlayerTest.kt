package app.audio

import android.media.SoundPool
import android.os.Looper
import app.channel.FlutterMessenger
import app.channel.MessageChannel
import app.media.source.ByteArrayDataSource
import app.media.source.BytesSource
import app.media.source.UrlSource
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import playback.ReleaseMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioPlayerTest.RecordingSoundPool::class])
class AudioPlayerTest {
    /** The pool's unload is native: this records it. */
    @Implements(SoundPool::class)
    class RecordingSoundPool : ShadowSoundPool() {
        val unloaded = mutableListOf<Int>()

        @Implementation
        fun unload(soundId: Int) = unloaded.add(soundId)
    }

    private val events = mutableListOf<Any?>()

    @Before
    fun setUp() {
        // Every source plays one second of media, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    private fun player() = AudioPlayer(EventChannel(MessageChannel(
        FlutterMessenger().apply { dartListener = { _, message -> events += message } }, "audio")))

    private fun event(name: String, vararg arguments: Pair<String, Any>) =
        hashMapOf("event" to name, "arguments" to hashMapOf(*arguments))

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun preparedSourceSendsDurationPlaysAndSeeks() {
        // URL source asked to play: it starts, so the seek-on-prepare position is skipped.
        val playing = player().apply { seekOnPrepare = 300; play() }
        playing.setSource(UrlSource("https://example.com/a.mp3", false))
        idle()
        val mediaPlayer = playing.mediaPlayerWrapper!!.mediaPlayer
        assertTrue(playing.prepared && mediaPlayer.isPlaying)
        assertEquals(0, mediaPlayer.currentPosition)
        assertEquals(listOf(event("audio.onDuration", "value" to 1000)), events)

        // Bytes source, not playing, duration off: the position is applied and its seek reported.
        events.clear()
        val paused = player().apply { seekOnPrepare = 300; useDuration = false }
        paused.setSource(BytesSource(byteArrayOf(1, 2, 3)))
        idle()
        assertFalse(paused.mediaPlayerWrapper!!.isPlaying())
        assertEquals(300, paused.mediaPlayerWrapper!!.mediaPlayer.currentPosition)
        assertEquals(listOf(event("audio.onDuration", "value" to 0), event("audio.onSeekComplete")), events)
    }

    @Test
    fun completionStopsUnlessLooping() {
        for (mode in ReleaseMode.values()) {
            events.clear()
            // The mode is set after the source, while the clip is being prepared.
            val player = player().apply { play() }
            player.setSource(UrlSource("/sdcard/a.mp3", true))
            player.releaseMode = mode
            idle(1500)
            assertEquals(event("audio.onComplete"), events.last())
            assertEquals(mode == ReleaseMode.LOOP, player.shouldPlay)
            // What a listener hears: LOOP plays on from the start, STOP has stopped.
            val mediaPlayer = player.mediaPlayerWrapper!!.mediaPlayer
            assertEquals(mode == ReleaseMode.LOOP, mediaPlayer.isPlaying)
            if (mode == ReleaseMode.LOOP) assertEquals(500, mediaPlayer.currentPosition)
        }
    }

    @Test
    fun soundPoolSourcesAndByteReads() {
        val thrown = runCatching { BytesSource(byteArrayOf(1)).applyToSoundPool(SoundPoolPlayer(SoundPool.Builder().build())) }
        assertEquals("Bytes sources are not supported on LOW_LATENCY mode yet.", thrown.exceptionOrNull()?.message)

        // A URL source releases the loaded sound before loading its own.
        val soundPoolPlayer = SoundPoolPlayer(SoundPool.Builder().build())
        soundPoolPlayer.setSource(UrlSource("/sdcard/a.mp3", true))
        val first = soundPoolPlayer.soundId!!
        val second = UrlSource("/sdcard/b.mp3", true)
        second.applyToSoundPool(soundPoolPlayer)
        assertEquals(listOf(first), Shadow.extract<RecordingSoundPool>(soundPoolPlayer.soundPool).unloaded)
        assertEquals(second, soundPoolPlayer.urlSource)
        assertTrue(soundPoolPlayer.soundId != first)

        // Reads clamp at the end of the bytes and report -1 past it.
        val source = ByteArrayDataSource(ByteArray(10) { it.toByte() })
        val buffer = ByteArray(6)
        assertEquals(2, source.readAt(8, buffer, 1, 5))
        assertArrayEquals(byteArrayOf(0, 8, 9, 0, 0, 0), buffer)
        assertEquals(-1, source.readAt(10, buffer, 0, 5))
    }
}
