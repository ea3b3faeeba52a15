// Stand-in for androidx.core's renamed reply step (no registry serves it under this name): a
// Runnable, posted to the caller's handler, that hands the result to the consumer.
package dispatch

import tasks.ResultConsumer

class PostedTask(
    @JvmField val consumer: ResultConsumer,
    @JvmField val result: Any?,
    @JvmField val kind: Int,
    @JvmField val flag: Boolean
) : Runnable {
    override fun run() {
        consumer.accept(result)
    }
}
