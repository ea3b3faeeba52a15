// Stand-in for the renamed asynchronous codec adapter factory (a media library's internal no
// registry serves under this name): it makes the asynchronous adapter for its track type.
package A0

class d_2(@JvmField val trackType: Int) : a0.j_2 {
    override fun q(configuration: S.c_2): a0.k_2 = Adapter(configuration, trackType)

    class Adapter(@JvmField val configuration: S.c_2, @JvmField val trackType: Int) : a0.k_2
}
