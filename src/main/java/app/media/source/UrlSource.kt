/*
 * Names media by a URL or path string plus a local flag. MediaPlayer is given the string directly,
 * while SoundPoolPlayer is first released and then handed this source.
 */
package app.media.source

import app.audio.SoundPoolPlayer

import android.media.MediaPlayer

class UrlSource(val url: String, val isLocal: Boolean) : MediaSource {
    override fun applyToMediaPlayer(mediaPlayer: MediaPlayer) =
        mediaPlayer.setDataSource(url)

    override fun applyToSoundPool(soundPoolPlayer: SoundPoolPlayer) {
        soundPoolPlayer.release()
        soundPoolPlayer.setSource(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UrlSource) return false
        if (url != other.url) return false
        if (isLocal != other.isLocal) return false
        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        // The hash mixes both fields with factor 31, matching equals, so equal sources hash alike.
        result = 31 * result + isLocal.hashCode()
        return result
    }

    override fun toString(): String {
        return "UrlSource(url=$url, isLocal=$isLocal)"
    }

}
