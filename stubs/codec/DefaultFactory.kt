// Stand-in for a renamed media library class that serves several roles by kind (no registry serves
// it under this name); as a codec adapter factory it makes the default (synchronous) adapter.
package codec

class a(@JvmField val kind: Int) : codec.j_2 {
    override fun q(configuration: codec.c_2): codec.k_2 = Adapter(configuration)

    class Adapter(@JvmField val configuration: codec.c_2) : codec.k_2
}
