package app.audio

import app.media.source.MediaSource
import playback.ReleaseMode

/**
 * One audio player: the state its listeners read and set, the MediaPlayer wrapper (made with the
 * first source) and the channel its events go out on.
 */
class AudioPlayer(val eventChannel: EventChannel) {
    var releaseMode = ReleaseMode.STOP
    var prepared = false
    var shouldPlay = false
    // The position to seek to once prepared; -1 for none.
    var seekOnPrepare = -1
    var useDuration = true
    var mediaPlayerWrapper: MediaPlayerWrapper? = null

    /** Sets the source and prepares it; the prepared listener then plays and seeks as asked. */
    fun setSource(source: MediaSource) {
        prepared = false
        val wrapper = mediaPlayerWrapper ?: MediaPlayerWrapper(this).also { mediaPlayerWrapper = it }
        wrapper.setSource(source)
    }

    /** Starts playback now if prepared, else once the source is prepared. */
    fun play() {
        shouldPlay = true
        if (prepared) {
            mediaPlayerWrapper?.start()
        }
    }

    fun stopPlayback() {
        shouldPlay = false
        if (mediaPlayerWrapper?.isPlaying() == true) {
            mediaPlayerWrapper?.pause()
        }
    }
}
