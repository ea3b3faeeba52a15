// Stand-in for a renamed media library class's shared state (no registry serves it under that
// name): the flag is read and written under the lock.
package media

object SharedState {
    @JvmField
    val lock = Any()

    @JvmField
    var flag = false
}
