/*
 * Wraps raw audio bytes as a MediaSource. MediaPlayer reads them through a single
 * ByteArrayDataSource built at construction, while the SoundPool path rejects them by throwing.
 */
package app.media.source

import app.audio.SoundPoolPlayer

import android.media.MediaPlayer

class BytesSource(bytes: ByteArray) : MediaSource {
    val dataSource = ByteArrayDataSource(bytes)

    override fun applyToMediaPlayer(mediaPlayer: MediaPlayer) =
        mediaPlayer.setDataSource(dataSource)

    override fun applyToSoundPool(soundPoolPlayer: SoundPoolPlayer) {
        throw IllegalStateException("Bytes sources are not supported on LOW_LATENCY mode yet.")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BytesSource) return false
        // ByteArrayDataSource has no equals of its own, so two sources built from equal bytes
        // still compare unequal.
        if (dataSource != other.dataSource) return false
        return true
    }

    override fun hashCode(): Int {
        return dataSource.hashCode()
    }

    override fun toString(): String {
        return "BytesSource(dataSource=$dataSource)"
    }


}
