// Stand-in for a renamed media library class that serves several roles by kind (no registry serves
// it under this name); as a codec adapter factory it makes the default (synchronous) adapter.
package G

class a(@JvmField val kind: Int) : a0.j_2 {
    override fun q(configuration: S.c_2): a0.k_2 = Adapter(configuration)

    class Adapter(@JvmField val configuration: S.c_2) : a0.k_2
}
