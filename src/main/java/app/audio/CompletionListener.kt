/*
 * When playback completes, stops the player unless release mode is LOOP, then sends an empty
 * audio.onComplete event either way.
 */
package app.audio

import android.media.MediaPlayer
import playback.ReleaseMode

class CompletionListener(val player: AudioPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        if (player.releaseMode != ReleaseMode.LOOP) {
            player.stopPlayback()
        }
        player.eventChannel.sendEvent("audio.onComplete", hashMapOf())
    }
}
