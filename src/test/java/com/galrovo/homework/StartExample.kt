package com.galrovo.homework

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (not one of the tests): MainActivity under Robolectric, the pen stand-in in
 * range with one stroke, and the Dart side's part: each method call given in -Dcalls
 * (comma-separated, "method" or "method:argument") goes through the method channel, and every
 * reply and every message the app sends is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val dart = DartSide.start()
        val pen = DartSide.penInRange()
        pen.strokeFrames += byteArrayOf(0x02, 0x9F.toByte(), 0x08, 0x01, 0x01, 0x00, 0x00, 100, 0, 0, 0)
        pen.strokeFrames += byteArrayOf(0x02, 0x9F.toByte(), 0x07, 0x0C, 0x40, 0x04, 0x23, 0x01, 0x56, 0x04)
        pen.strokeFrames += byteArrayOf(0x02, 0x9F.toByte(), 0x06, 0x17, 0x01, 0x00, 0x00, 0x00, 0x00)
        println("pen in range: ${pen.name} ${pen.mac}")
        for (call in System.getProperty("calls", "startScan,connect:${pen.mac},pInfo,startReceive").split(",")) {
            val argument = call.substringAfter(':', "").ifEmpty { null }
            println("call $call -> reply ${dart.call(call.substringBefore(':'), argument)}")
            dart.idle(3000)
            dart.sent.forEach { println("  sent on ${it.replaceFirst("|", ": ")}") }
            dart.sent.clear()
        }
    }
}
