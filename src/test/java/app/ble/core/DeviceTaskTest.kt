/*
 * Checks that DeviceTask runs its callable at once but hands the result to its consumer only
 * through the owner handler's looper, and that a callable which throws hands null to the consumer.
 */
package app.ble.core

import android.os.Handler
import android.os.Looper
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tasks.ResultCallable
import tasks.ResultConsumer

@RunWith(RobolectricTestRunner::class)
class DeviceTaskTest {
    @Test
    fun callableResultIsPostedToConsumerAndNullWhenItThrows() {
        val received = mutableListOf<Any?>()
        fun run(callable: ResultCallable) = DeviceTask().apply {
            owner = Handler(Looper.getMainLooper())
            target = callable
            argument = ResultConsumer { received += it }
        }.run()
        run { "typeface" }
        // Nothing has arrived before the main looper is idled, so the result is posted to the
        // handler rather than handed over directly.
        assertEquals(emptyList<Any?>(), received)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>("typeface"), received)
        run { throw IOException("no font") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("typeface", null), received)
    }
}
