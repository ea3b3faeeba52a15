// Stand-in for the renamed asynchronous codec adapter factory (a media library's internal no
// registry serves under this name): it makes the asynchronous adapter for its track type.
package codec

class d_2(@JvmField val trackType: Int) : codec.j_2 {
    override fun q(configuration: codec.c_2): codec.k_2 = Adapter(configuration, trackType)

    class Adapter(@JvmField val configuration: codec.c_2, @JvmField val trackType: Int) : codec.k_2
}
