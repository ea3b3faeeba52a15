package app.audio

import app.media.source.UrlSource

import android.media.SoundPool

/** The SoundPool path: the pool and the one URL source loaded into it. */
class SoundPoolPlayer(val soundPool: SoundPool) {
    var urlSource: UrlSource? = null
    var soundId: Int? = null

    fun setSource(urlSource: UrlSource) {
        this.urlSource = urlSource
        soundId = soundPool.load(urlSource.url, 1)
    }

    /** Unloads the loaded sound; the pool stays usable for the next source. */
    fun release() {
        soundId?.let { soundPool.unload(it) }
        soundId = null
        urlSource = null
    }
}
