// Stand-in for the renamed media codec adapter types (a media library's internals no registry
// serves under these names): the factory DeviceBridge serves and the adapter it makes.
package codec

import java.io.IOException

/** A codec adapter made for one configuration. */
interface k_2

/** Makes the codec adapter for a configuration. */
interface j_2 {
    @Throws(IOException::class)
    fun q(configuration: codec.c_2): k_2
}
