// Stand-ins for a media library's renamed streaming-session types (no registry serves them under
// these names): the built headers, the data loadable and its track, the loader wrappers, the media
// period DeviceBridge reports loads to, its step, and the session's errors.
package rtsp

import android.net.Uri
import android.os.Handler
import app.ble.stream.DeviceBridge
import java.io.IOException

/** Headers built by a header builder: each name with its values in the order added. */
class n_2(builder: DeviceBridge) {
    @JvmField
    val headers: Map<Any?, List<Any?>>

    init {
        val added = (builder.delegate as header.m_2).m as header.v_2?
        val copy = LinkedHashMap<Any?, List<Any?>>()
        added?.forEach { (name, values) -> copy[name] = ArrayList(values as List<*>) }
        headers = copy
    }

    companion object {
        /** The header name as it is written. */
        @JvmStatic
        fun b(name: String): String = name
    }
}

/** Loads the data of the track m. */
class e_2(@JvmField val m: Track) : loader.k_2 {
    /** A track of the session; b is its URI. */
    class Track(@JvmField val b: Uri)
}

/** Wraps the loading of one loadable (a_2.b); a() cancels it. */
class q(@JvmField val a_2: LoadInfo) {
    @JvmField
    var canceled = false

    fun a() {
        canceled = true
    }

    class LoadInfo(@JvmField val b: e_2)
}

/**
 * The media period: m is its handler, p its loader wrappers (q), o its session, l() its buffered
 * position. G tells whether the loads were restarted over the other transport, D whether errors
 * are to be reported; v and w hold the errors, F counts the bind retries.
 */
class r_2(@JvmField val m: Handler) {
    @JvmField
    val p = ArrayList<Any?>()

    @JvmField
    val o = Session()

    @JvmField
    var bufferedPositionUs = 0L

    @JvmField
    var G = false

    @JvmField
    var D = false

    @JvmField
    var F = 0

    @JvmField
    var v: IOException? = null

    @JvmField
    var w: playback.a? = null

    fun l(): Long = bufferedPositionUs

    /** The session; z is its state. */
    class Session {
        @JvmField
        var z = 0
    }

    companion object {
        /** Restarts the period's loads over the other transport. */
        @JvmStatic
        fun y(period: r_2) {
            period.G = true
        }
    }
}

/** A step of the period posted to its handler; kind picks the step (1: finish preparing, which
 *  the stand-in period has nothing to do for). */
class o_2(@JvmField val period: r_2, @JvmField val kind: Int) : Runnable {
    override fun run() {}
}

/** The session's transport is not supported. */
class t_2(message: String?) : playback.a(message, null)

/** A session loader; q tells whether it was released, c is its factory. */
class y_2 {
    @JvmField
    var q = false

    @JvmField
    var c: Any? = null
}
