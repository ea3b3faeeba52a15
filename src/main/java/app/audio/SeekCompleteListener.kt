/*
 * Forwards each finished seek on the media player as an empty audio.onSeekComplete event.
 */
package app.audio

import android.media.MediaPlayer

class SeekCompleteListener(val player: AudioPlayer) : MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(mp: MediaPlayer?) {
        player.eventChannel.sendEvent("audio.onSeekComplete", hashMapOf())
    }
}
