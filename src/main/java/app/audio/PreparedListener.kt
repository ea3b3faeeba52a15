/*
 * Once the media source is prepared, marks the player ready, reports its duration, then starts
 * playback or applies a pending seek as the player's flags request.
 */
package app.audio

import android.media.MediaPlayer

class PreparedListener(val player: AudioPlayer) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        player.prepared = true
        val duration = if (player.useDuration) player.mediaPlayerWrapper?.getDuration() else null
        // Duration falls back to 0 when useDuration is off or no wrapper exists.
        val event = hashMapOf("value" to (duration ?: 0))
        player.eventChannel.sendEvent("audio.onDuration", event)

        if (player.shouldPlay) {
            player.play()
        }

        if (player.seekOnPrepare >= 0) {
            if (player.mediaPlayerWrapper?.isPlaying() != true) {
                player.mediaPlayerWrapper?.seekTo(player.seekOnPrepare)
            }
        }
    }
}
