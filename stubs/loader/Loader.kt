// Stand-ins for the renamed loader types of a media library's upstream package (no registry
// serves them under those names): a loadable, the loader's callbacks, its answers to an error and
// the parser a parsing load uses.
package loader

import android.net.Uri
import java.io.IOException

/** Something a loader loads. */
interface Loadable

/** Told when a load completes, fails or is cancelled. */
interface LoadCallback {
    fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long)

    fun onLoadError(
        loadable: Loadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int
    ): LoadErrorAction

    fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean)
}

/** The answers to a load error: RETRY retries, DONT_RETRY does not. */
object Loader {
    @JvmField
    val RETRY = LoadErrorAction()

    @JvmField
    val DONT_RETRY = LoadErrorAction()
}

/** Parses what was loaded from a URI. */
interface LoadParser {
    @Throws(IOException::class)
    fun parse(uri: Uri, inputStream: LoadInputStream): Any
}
