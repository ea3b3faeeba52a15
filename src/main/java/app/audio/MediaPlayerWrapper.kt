package app.audio

import app.media.source.MediaSource
import playback.ReleaseMode

import android.media.MediaPlayer

/**
 * The player's MediaPlayer, with the player's prepared, completion and seek listeners set on it.
 * Under LOOP the clip starts again once its completion has been handled.
 */
class MediaPlayerWrapper(player: AudioPlayer) {
    val mediaPlayer = MediaPlayer().apply {
        setOnPreparedListener(PreparedListener(player))
        val completion = CompletionListener(player)
        setOnCompletionListener {
            completion.onCompletion(it)
            if (player.releaseMode == ReleaseMode.LOOP) it.start()
        }
        setOnSeekCompleteListener(SeekCompleteListener(player))
    }

    fun setSource(source: MediaSource) {
        mediaPlayer.reset()
        source.applyToMediaPlayer(mediaPlayer)
        mediaPlayer.prepareAsync()
    }

    fun getDuration(): Int = mediaPlayer.duration

    fun isPlaying(): Boolean = mediaPlayer.isPlaying

    fun seekTo(position: Int) = mediaPlayer.seekTo(position)

    fun start() = mediaPlayer.start()

    fun pause() = mediaPlayer.pause()
}
