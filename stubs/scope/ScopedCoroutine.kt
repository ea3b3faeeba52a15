// Stand-in for the coroutine library's scope coroutine: it takes its result once and reports
// that it still waits while children are active.
package scope

import coroutines.JobState

open class ScopedCoroutine {
    var activeChildren = 0
    var state: Any? = null

    fun makeCompletingOnce(proposedUpdate: Any?): Any? {
        state = proposedUpdate
        return if (activeChildren > 0) JobState.COMPLETING_WAITING_CHILDREN else proposedUpdate
    }
}
