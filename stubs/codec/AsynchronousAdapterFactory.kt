// Stand-in for the renamed asynchronous codec adapter factory (a media library's internal no
// registry serves under that name): it makes the asynchronous adapter for its track type.
package codec

class AsynchronousAdapterFactory(@JvmField val trackType: Int) : CodecAdapterFactory {
    override fun createAdapter(configuration: CodecConfiguration): CodecAdapter = Adapter(configuration, trackType)

    class Adapter(@JvmField val configuration: CodecConfiguration, @JvmField val trackType: Int) : CodecAdapter
}
