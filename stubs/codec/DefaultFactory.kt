// Stand-in for a renamed media library class that serves several roles by kind (no registry serves
// it under that name); as a codec adapter factory it makes the default (synchronous) adapter.
package codec

class DefaultFactory(@JvmField val kind: Int) : CodecAdapterFactory {
    override fun createAdapter(configuration: CodecConfiguration): CodecAdapter = Adapter(configuration)

    class Adapter(@JvmField val configuration: CodecConfiguration) : CodecAdapter
}
