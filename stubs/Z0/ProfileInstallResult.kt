// Stand-in for the renamed profile-installer result callback that DeviceBridge serves (a library
// internal no registry serves under this name): the result code with its data.
package Z0

import java.io.Serializable

interface d_2 {
    fun c(code: Int, data: Serializable?)

    fun i()
}
