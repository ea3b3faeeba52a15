// Stand-in for the renamed media codec adapter types (a media library's internals no registry
// serves under those names): the factory DeviceBridge serves and the adapter it makes.
package codec

import java.io.IOException

/** A codec adapter made for one configuration. */
interface CodecAdapter

/** Makes the codec adapter for a configuration. */
interface CodecAdapterFactory {
    @Throws(IOException::class)
    fun createAdapter(configuration: CodecConfiguration): CodecAdapter
}
