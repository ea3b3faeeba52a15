// Stand-ins for renamed media library types (no registry serves them under these names): the
// playback error and a load scheduler.
package playback

import java.io.IOException

/** A playback error. */
open class a(message: String?, cause: Throwable?) : IOException(message, cause)

/** A load scheduler: b() completes its load, m takes its errors. */
class e_2 {
    @JvmField
    val m = Errors()

    @JvmField
    var completed = false

    fun b() {
        completed = true
    }

    class Errors {
        @JvmField
        var error: IOException? = null

        fun z(error: IOException) {
            this.error = error
        }
    }
}
