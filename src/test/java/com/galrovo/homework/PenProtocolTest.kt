/*
 * Checks the frames the app writes to a connected SmartPenStandIn and how it handles the pen's
 * replies. This covers info queries, stroke data, clock setting, status reports, the one-at-a-time
 * response queue, boot mode, resends and lost-packet recovery. Written frames are compared as hex
 * strings. Frames beginning 0216 are set apart because the keep-alive timer writes them on its own
 * thread, at times the test does not control. Most tests start from connected(), then drive the
 * app through Dart calls or pen.send and advance the looper with idle.
 */
package com.galrovo.homework

import android.os.Message
import app.ble.core.BlePenStreamManager
import checksum.Checksum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pen.SmartPenStandIn

@RunWith(RobolectricTestRunner::class)
class PenProtocolTest {
    /**
     * Builds a frame from int literals, so values above 127 such as 0x9F can be written without
     * casts; toByte keeps the low eight bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    // The app's own frames: written by the pen stand-in as it received them, time sync left out.
    private fun SmartPenStandIn.requests() = written.filter { !it.startsWith("0216") }

    /**
     * Returns a fresh activity and pen already linked, with notify on and the first keep-alive
     * done.
     */
    private fun connected(): Pair<DartSide, SmartPenStandIn> {
        val dart = DartSide.start()
        val pen = DartSide.penInRange()
        dart.connect(pen)
        return dart to pen
    }

    @Test
    fun pInfoFetchesTheSyncNumberModelAndClockAndTheInfoReplyReportsThem() {
        val idle = DartSide.start()
        // Without a link, pInfo answers 0 and sends nothing to Dart.
        assertEquals(listOf("0"), idle.call("pInfo"))
        assertTrue(idle.sent.isEmpty())

        val (dart, pen) = connected()
        // The info reply arrives during connect on its own and is reported identically on both
        // channels.
        assertEquals(listOf("pInfo:80@#3"), dart.messages().filter { it.startsWith("pInfo") })
        assertEquals(listOf("pInfo:80@#3"), dart.messages("mianp").filter { it.startsWith("pInfo") })
        assertEquals(listOf("1"), dart.call("pInfo"))
        dart.idle(1000)
        // Across connect and pInfo, exactly these four requests reach the pen, in this order.
        assertEquals(listOf("0208002B", "02140080", "020F01012C", "0218007C"), pen.requests())
        assertEquals("SP-1", BlePenStreamManager.getInstance().penModel)
        dart.call("disconnect")
        dart.idle(100)
        // Reconnecting to the same pen reports its serial number as an sn message.
        dart.call("connect", pen.mac)
        dart.idle(3000)
        assertEquals("sn:PEN00000000001", dart.messages().last { it.startsWith("sn:") })
    }

    @Test
    fun startReceiveTurnsOutputModeOnAndThePensStrokeArrivesAsPoints() {
        val dart = DartSide.start()
        val pen = DartSide.penInRange()
        // Three stroke frames are queued on the pen before connecting, to be sent once output mode
        // is turned on.
        pen.strokeFrames += bytes(0x02, 0x9F, 0x08, 0x01, 0x05, 0x00, 0x00, 100, 0, 0, 0)
        pen.strokeFrames += bytes(0x02, 0x9F, 0x07, 0x0C, 0x10, 0x04, 0x23, 0x01, 0x56, 0x04)
        pen.strokeFrames += bytes(0x02, 0x9F, 0x06, 0x17, 0x02, 0x00, 0x00, 0x01, 0x00)
        dart.connect(pen)
        assertEquals(listOf("1"), dart.call("startReceive"))
        dart.idle(2000)
        // startReceive answers 1, and its frame is the last request the pen received.
        assertEquals("021201011F", pen.requests().last())
        // Expected times are based on the pen's EPOCH_2018 constant, and the second and third
        // points share time + 4.
        val time = SmartPenStandIn.EPOCH_2018 + 100000
        val points = listOf(
            "point:0@#0@#0.0.0.0@#0@#0@#0@#5@#$time@#false@#0@#0",
            "point:0@#1@#null@#291@#1110@#16@#5@#${time + 4}@#false@#0@#0",
            "point:0@#2@#0.0.0.0@#0@#0@#0@#5@#${time + 4}@#false@#0@#0"
        )
        // mianp carries only the three points, while the message channel also carries the point
        // error after them.
        assertEquals(points, dart.messages("mianp").filter { it.startsWith("point") })
        assertEquals(points + "point err:PointError(code=2, x=0, y=1, pressure=0)",
            dart.messages().filter { it.startsWith("point") })
    }

    @Test
    fun clearMemoryAndSetTimeReachThePenOnlyWhenConnected() {
        val idle = DartSide.start()
        assertEquals(listOf("0"), idle.call("clearMemory"))
        assertEquals(listOf("0"), idle.call("setTime"))

        val (dart, pen) = connected()
        // Zeroing the pen's clock makes a later clock frame visible as a change.
        pen.clockSeconds = 0
        assertEquals(listOf("1"), dart.call("clearMemory"))
        assertEquals(listOf("1"), dart.call("setTime"))
        dart.idle(1000)
        assertTrue(pen.written.contains("021700BF"))
        // The last clock frame is parsed back to bytes, and its eighth byte must equal
        // Checksum.compute over the seven bytes before it.
        val frame = pen.written.last { it.startsWith("0216") }.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertEquals(frame[7].toLong() and 0xFF, Checksum().compute(frame, 7))
        val now = (System.currentTimeMillis() - SmartPenStandIn.EPOCH_2018) / 1000
        // The two seconds of slack cover the time between writing the frame and this check.
        assertTrue(Math.abs(pen.clockSeconds - now) <= 2)
    }

    @Test
    fun onceConnectedTheKeepAliveSetsThePensClock() {
        val dart = DartSide.start()
        val pen = DartSide.penInRange().apply { clockSeconds = 0 }
        dart.connect(pen)
        // The keep-alive writes exactly one clock frame and no request beyond the link's first.
        assertEquals(listOf("0208002B"), pen.requests())
        assertEquals(1, pen.written.count { it.startsWith("0216") })
        val now = (System.currentTimeMillis() - SmartPenStandIn.EPOCH_2018) / 1000
        assertTrue(Math.abs(pen.clockSeconds - now) <= 2)
    }

    @Test
    fun statusReportsBecomeToastsAndAClockMoreThanAMinuteOffIsSetAgain() {
        val (dart, pen) = connected()
        // An hour off is more than the one-minute limit, so the pInfo round must set the clock
        // again.
        pen.clockSeconds -= 3600
        dart.call("pInfo")
        dart.idle(1000)
        val now = (System.currentTimeMillis() - SmartPenStandIn.EPOCH_2018) / 1000
        assertTrue(Math.abs(pen.clockSeconds - now) <= 2)

        dart.sent.clear()
        // The two status reports produce three toasts in order, and the second report also ends
        // the link with conn:dis.
        pen.report(1, 0)
        pen.report(4, 2)
        dart.idle(1000)
        assertEquals(listOf("toast:设备启动", "toast:断开蓝牙连接", "toast:断开蓝牙原因：USB拔出触发关机将主动断开蓝牙连接", "conn:dis"),
            dart.messages())
    }

    @Test
    fun theResponseQueueSendsOneFrameAtATimeResendsOnTimeoutAndIgnoresBadFrames() {
        val (dart, pen) = connected()
        // A muted pen receives frames but does not reply, so the queue holds back the next frame.
        pen.muted = true
        val before = pen.requests().size
        dart.call("clearMemory")
        dart.call("pInfo")
        dart.idle(100)
        // Only clearMemory's frame has gone out, and pInfo's requests wait behind it.
        assertEquals(listOf("021700BF"), pen.requests().drop(before))
        dart.idle(2100)
        // After the timeout the same frame is written again.
        assertEquals(listOf("021700BF", "021700BF"), pen.requests().drop(before))
        pen.muted = false
        // Once the pen is unmuted, the queue drains and all three of pInfo's requests reach the
        // pen.
        dart.idle(8000)
        assertTrue(pen.requests().containsAll(listOf("02140080", "020F01012C", "0218007C")))

        dart.sent.clear()
        // This frame is sent with check = 0; the app discards it, so no message reaches Dart.
        pen.send(bytes(0x02, 0x80, 0x02, 0x01, 0x00), check = 0)
        dart.idle(100)
        assertTrue(dart.messages().isEmpty())
    }

    @Test
    fun bootModeDropsTheFramesItDoesNotSupport() {
        val (dart, pen) = connected()
        // In boot mode only one frame is written, and neither setTime's frame nor a clock frame
        // appears.
        BlePenStreamManager.getInstance().bootMode = true
        val before = pen.written.size
        dart.call("setTime")
        dart.call("pInfo")
        dart.idle(1000)
        assertEquals(listOf("0218007C"), pen.written.drop(before))
    }

    @Test
    fun expertAndUpgradeRepliesAreTakenAndAnUnansweredExpertFrameStopsAfterFiveWrites() {
        val (dart, pen) = connected()
        val manager = BlePenStreamManager.getInstance()
        // Message 1 on the manager's handler writes the hex frame given as its payload.
        fun expert() = manager.handler.sendMessage(Message.obtain(manager.handler, 1, "024201003C"))
        fun expertWrites() = pen.written.count { it.startsWith("0242") }
        expert()
        dart.idle(3000)
        // When the pen answers, the frame goes out once.
        assertEquals(1, expertWrites())
        pen.muted = true
        expert()
        dart.idle(12000)
        // While the pen is muted, the frame is written five more times and then dropped, six
        // writes in all.
        assertEquals(6, expertWrites())
        // This reply leaves the link up, while the next one ends it.
        pen.send(bytes(0x02, 0x82, 0x01, 0x06))
        dart.idle(100)
        assertEquals(listOf("true"), dart.call("isconnect"))
        pen.send(bytes(0x02, 0x83, 0x01, 0x06))
        dart.idle(100)
        assertEquals("conn:dis", dart.messages().last())
    }

    @Test
    fun lostPacketsAreMarkedAckedAndParsedInOrderOnceTheyArrive() {
        val (dart, pen) = connected()
        val manager = BlePenStreamManager.getInstance()
        // receiveState is set directly rather than through a Dart call.
        manager.receiveState = 1
        dart.sent.clear()
        pen.send(bytes(0x02, 0xDF, 0x08, 0x01, 0x05, 0x00, 0x00, 100, 0, 0, 0))
        pen.send(bytes(0x02, 0xDF, 0x07, 0x14, 0x10, 0x00, 0x02, 0x00, 0x02, 0x00))
        dart.idle(100)
        // After the second frame, slot 1 of packageIndexArray holds 1 and two 021F frames have
        // gone out; their last byte is dropped before comparing.
        assertEquals(1, manager.packageIndexArray!![1])
        assertEquals(listOf("021F0101", "021F020301"), pen.written.filter { it.startsWith("021F") }.map { it.dropLast(2) })
        // The same packet is sent twice, and afterwards slot 1 holds -1.
        pen.send(bytes(0x02, 0xDF, 0x07, 0x0C, 0x10, 0x00, 0x01, 0x00, 0x01, 0x00))
        pen.send(bytes(0x02, 0xDF, 0x07, 0x0C, 0x10, 0x00, 0x01, 0x00, 0x01, 0x00))
        dart.idle(100)
        assertEquals(-1, manager.packageIndexArray!![1])
        // Each point is reduced to its first, second and fourth fields, and the list shows the
        // order in which they came out.
        assertEquals(listOf("1@#0@#0", "1@#1@#1", "1@#1@#2"),
            dart.messages("mianp").map { it.split("@#").let { f -> f[0].removePrefix("point:") + "@#" + f[1] + "@#" + f[3] } })
    }

    @Test
    fun penInfoRepliesAreParsedByTheirLayout() {
        val (dart, pen) = connected()
        dart.sent.clear()
        // The same reply type is parsed by a longer layout outside boot mode and a shorter one in
        // boot mode, and the boot reply also sets softVersion.
        pen.send(bytes(0x02, 0x88, 0x0C, 0, 0, 200, 7, 0, 0, 0, 0, 0x21, 1, 0x11, 1))
        dart.idle(100)
        BlePenStreamManager.getInstance().bootMode = true
        pen.send(bytes(0x02, 0x88, 0x0A, 50, 7, 0, 0, 0, 0, 0x21, 1, 0x11, 1))
        dart.idle(100)
        assertEquals(listOf("pInfo:0@#7", "pInfo:50@#-1"), dart.messages("mianp"))
        assertEquals("boot-1.2.1", BlePenStreamManager.getInstance().softVersion)
    }

    @Test
    fun theChecksumIsTheCrcEveryFrameOfTheAppCarries() {
        // Each listed frame's last byte must equal Checksum.compute over the bytes before it, and
        // the frame is passed as the assertion message so that a failure names it.
        for (frame in listOf("0208002B", "02140080", "020F01012C", "0218007C", "021700BF", "021201011F", "021000D4")) {
            val bytes = frame.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            assertEquals(frame, bytes.last().toLong() and 0xFF, Checksum().compute(bytes, bytes.size - 1))
        }
    }
}
