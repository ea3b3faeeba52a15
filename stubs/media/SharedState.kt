// Stand-in for a renamed media library class's shared state (no registry serves it under this
// name): the flag c is read and written under the lock b.
package media

object b_2 {
    @JvmField
    val b = Any()

    @JvmField
    var c = false
}
