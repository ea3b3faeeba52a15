// Stand-ins for the coroutine library's internals (not public there): a scope, a failed
// result, and the job states a completing coroutine reports.
package coroutines

interface TaskScope

class ExceptionalCompletion(val cause: Throwable, val handled: Boolean)

object JobState {
    /** The job has its result but still waits for children. */
    @JvmField
    val COMPLETING_WAITING_CHILDREN = Any()

    @JvmStatic
    fun unboxState(state: Any?): Any? = state
}
