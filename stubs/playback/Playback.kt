// Stand-ins for renamed media library types (no registry serves them under those names): the
// playback error and a load scheduler.
package playback

import java.io.IOException

/** A playback error. */
open class PlaybackException(message: String?, cause: Throwable?) : IOException(message, cause)

/** A load scheduler: completeLoad() completes its load, errors takes its errors. */
class LoadScheduler {
    @JvmField
    val errors = Errors()

    @JvmField
    var completed = false

    fun completeLoad() {
        completed = true
    }

    class Errors {
        @JvmField
        var error: IOException? = null

        fun report(error: IOException) {
            this.error = error
        }
    }
}
