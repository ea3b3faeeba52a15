// Stand-ins for the renamed loader types of a media library's upstream package (no registry
// serves them under these names): a loadable, the loader's callbacks, its answers to an error and
// the parser a parsing load uses.
package loader

import android.net.Uri
import java.io.IOException

/** Something a loader loads. */
interface k_2

/** Told when a load completes (e), fails (g) or is cancelled (s). */
interface i_2 {
    fun e(loadable: k_2, elapsedRealtimeMs: Long, loadDurationMs: Long)

    fun g(loadable: k_2, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): loader.e_2

    fun s(loadable: k_2, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean)
}

/** The answers to a load error: o retries, p does not. */
object n_2 {
    @JvmField
    val o = loader.e_2()

    @JvmField
    val p = loader.e_2()
}

/** Parses what was loaded from a URI. */
interface p_2 {
    @Throws(IOException::class)
    fun L(uri: Uri, inputStream: loader.j_2): Any
}
