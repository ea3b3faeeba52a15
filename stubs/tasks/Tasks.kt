// Stand-ins for androidx.core's request executor types under the renamed names DeviceTask uses
// (no registry serves these names): they are java.util.concurrent.Callable and
// androidx.core.util.Consumer.
package tasks

import androidx.core.util.Consumer
import java.util.concurrent.Callable

/** Computes a result. */
fun interface ResultCallable : Callable<Any?>

/** Receives a result. */
fun interface ResultConsumer : Consumer<Any?>
