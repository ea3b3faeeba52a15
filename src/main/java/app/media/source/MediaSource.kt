package app.media.source

import app.audio.SoundPoolPlayer

import android.media.MediaPlayer

/** A source of audio that can be set on a MediaPlayer or on the SoundPool path. */
interface MediaSource {
    fun applyToMediaPlayer(mediaPlayer: MediaPlayer)

    fun applyToSoundPool(soundPoolPlayer: SoundPoolPlayer)
}
