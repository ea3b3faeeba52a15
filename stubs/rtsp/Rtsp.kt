// Stand-ins for a media library's renamed streaming-session types (no registry serves them under
// those names): the built headers, the data loadable and its track, the loader wrappers, the media
// period DeviceBridge reports loads to, its step, and the session's errors.
package rtsp

import android.net.Uri
import android.os.Handler
import app.ble.stream.DeviceBridge
import header.HeaderBuilder
import java.io.IOException
import loader.Loadable
import playback.PlaybackException

/** Headers built by a header builder: each name with its values in the order added. */
class Headers(builder: DeviceBridge) {
    @JvmField
    val headers: Map<Any?, List<Any?>>

    init {
        val added = (builder.delegate as HeaderBuilder).headers
        val copy = LinkedHashMap<Any?, List<Any?>>()
        added?.forEach { (name, values) -> copy[name] = ArrayList(values) }
        headers = copy
    }

    companion object {
        /** The standard form of a header name: here, the name as it is written. */
        @JvmStatic
        fun standardName(name: String): String = name
    }
}

/** Loads the data of the track. */
class DataLoadable(@JvmField val track: Track) : Loadable {
    /** A track of the session, at its URI. */
    class Track(@JvmField val uri: Uri)
}

/** Wraps the loading of one loadable (loadInfo.loadable); cancel() cancels it. */
class LoaderWrapper(@JvmField val loadInfo: LoadInfo) {
    @JvmField
    var canceled = false

    fun cancel() {
        canceled = true
    }

    class LoadInfo(@JvmField val loadable: DataLoadable)
}

/**
 * The media period: handler is its handler, loaderWrappers its loader wrappers, session its
 * session, getBufferedPositionUs() its buffered position. usingOtherTransport tells whether the
 * loads were restarted over the other transport, prepared whether it is prepared (until then a
 * load error is kept as the session error); sessionError and playbackError hold the errors,
 * bindRetryCount counts the bind retries.
 */
class MediaPeriod(@JvmField val handler: Handler) {
    @JvmField
    val loaderWrappers = ArrayList<LoaderWrapper>()

    @JvmField
    val session = Session()

    @JvmField
    var bufferedPositionUs = 0L

    @JvmField
    var usingOtherTransport = false

    @JvmField
    var prepared = false

    @JvmField
    var bindRetryCount = 0

    @JvmField
    var sessionError: IOException? = null

    @JvmField
    var playbackError: PlaybackException? = null

    fun getBufferedPositionUs(): Long = bufferedPositionUs

    /** The session and its state. */
    class Session {
        @JvmField
        var state = 0
    }

    companion object {
        /** Restarts the period's loads over the other transport. */
        @JvmStatic
        fun retryWithOtherTransport(period: MediaPeriod) {
            period.usingOtherTransport = true
        }
    }
}

/** A step of the period posted to its handler; kind picks the step (1: finish preparing, which
 *  the stand-in period has nothing to do for). */
class PeriodStep(@JvmField val period: MediaPeriod, @JvmField val kind: Int) : Runnable {
    override fun run() {}
}

/** The session's transport is not supported. */
class UnsupportedTransportException(message: String?) : PlaybackException(message, null)

/** A session loader (DeviceBridge only checks that its delegate is one). */
class SessionLoader
