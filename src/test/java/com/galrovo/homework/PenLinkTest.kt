/*
 * Exercises scanning, connecting, disconnecting and reconnecting against SmartPenStandIn pens.
 * Most steps go through the Dart-facing calls; for the rest, the tests set BlePenStreamManager's
 * fields, post to its handler or call its callbacks directly. DartSide.start clears the singleton
 * manager, so each test builds its own link state. idle advances the main looper's clock, so scan
 * windows, connect waits and reconnect delays pass without real waiting. Link events are read back
 * as conn: messages, filtered in order out of the other traffic.
 */
package com.galrovo.homework

import app.ble.core.BlePenStreamManager
import app.ble.core.Bluetooth
import app.ble.core.NotifyFailureCallback
import app.ble.callback.BleGattCallback
import exception.OtherException
import device.BleDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pen.SmartPenStandIn
import scan.BleScanListener
import scan.ScanManager

@RunWith(RobolectricTestRunner::class)
class PenLinkTest {
    @Test
    fun startScanReportsThePenOnBothChannelsAndStopScanEndsIt() {
        val dart = DartSide.start()
        DartSide.penInRange()
        assertEquals(listOf("1"), dart.call("startScan"))
        dart.idle()
        assertEquals(listOf("scan:SP-Pen"), dart.messages())
        assertEquals(listOf("scan:SP-Pen"), dart.messages("mianp"))
        assertEquals(listOf("1"), dart.call("stopScan"))
        assertEquals(listOf("scan:SP-Pen", "scan end:SP-Pen"), dart.messages())
    }

    @Test
    fun scanFiltersByMacPartAndByExactOrContainedNames() {
        val dart = DartSide.start()
        DartSide.penInRange()
        // A second pen in range gives the filters something to tell apart.
        SmartPenStandIn("Other", "AA:BB:CC:DD:EE:02").putInRange()
        // Calls ScanManager directly with a names array, a MAC part and the fuzzy flag, and
        // collects every name passed to onScanning.
        fun found(names: Array<String>?, mac: String?, fuzzy: Boolean): List<String> {
            val seen = ArrayList<String>()
            ScanManager.controller.scan(object : BleScanListener() {
                override fun onLeScan(bleDevice: BleDevice?) {}
                override fun onScanStarted() {}
                override fun onScanning(bleDevice: BleDevice?) { seen += bleDevice!!.name }
                override fun onScanFinished(scanResultList: ArrayList<BleDevice>?) {}
            }, names, mac, fuzzy)
            dart.idle()
            return seen.sorted()
        }
        // Without filters both pens are reported; the names are sorted so that discovery order
        // does not matter.
        assertEquals(listOf("Other", "SP-Pen"), found(null, null, false))
        // With a MAC part only, the pen whose address holds EE:01 is the one reported.
        assertEquals(listOf("SP-Pen"), found(null, "EE:01", false))
        // With fuzzy on, SP matches SP-Pen by containment, but with fuzzy off the name must match
        // exactly, so SP finds nothing.
        assertEquals(listOf("SP-Pen"), found(arrayOf("SP"), null, true))
        assertEquals(listOf<String>(), found(arrayOf("SP"), null, false))
        // Name and MAC filters must both pass: Other has the right name but the wrong address, so
        // nothing is found.
        assertEquals(listOf<String>(), found(arrayOf("Other"), "EE:01", false))
    }

    @Test
    fun connectToAScannedPenOpensNotifyAndReportsSuccess() {
        val dart = DartSide.start()
        val pen = DartSide.penInRange()
        dart.call("startScan")
        dart.idle()
        // connect answers 1 at once, and the outcome arrives later as messages, so the clock is
        // advanced three seconds.
        assertEquals(listOf("1"), dart.call("connect", pen.mac))
        dart.idle(3000)
        val link = dart.messages().filter { it.startsWith("conn:") }
        assertEquals(listOf("conn:start", "conn:success"), link)
        assertEquals(link, dart.messages("mianp").filter { it.startsWith("conn:") })
        assertEquals(listOf("true"), dart.call("isconnect"))
        // The first frame the pen receives after the link is up is compared byte for byte as hex.
        assertEquals("0208002B", pen.written.first())
    }

    @Test
    fun connectFailsForAMacNeverScannedAndForAPenThatDoesNotAnswer() {
        val dart = DartSide.start()
        // A MAC never seen in a scan fails without any conn:start.
        dart.call("connect", "AA:BB:CC:DD:EE:09")
        dart.idle(100)
        assertEquals(listOf("conn:fail"), dart.messages())

        // With answers off the pen stays silent, so the link goes from conn:start to conn:fail and
        // isconnect is false again.
        val silent = DartSide.penInRange().apply { answers = false }
        dart.sent.clear()
        dart.connect(silent)
        dart.idle(10000)
        assertEquals(listOf("conn:start", "conn:fail"), dart.messages().filter { it.startsWith("conn:") })
        assertEquals(listOf("false"), dart.call("isconnect"))
    }

    @Test
    fun disconnectEndsTheLink() {
        val dart = DartSide.start()
        val pen = DartSide.penInRange()
        dart.connect(pen)
        // disconnect answers 1 while linked and 0 once no link is left.
        assertEquals(listOf("1"), dart.call("disconnect"))
        dart.idle(100)
        assertEquals("conn:dis", dart.messages().last())
        assertEquals(listOf("false"), dart.call("isconnect"))
        assertEquals(listOf("0"), dart.call("disconnect"))
    }

    @Test
    fun destroyingTheActivityWhileConnectedDisconnects() {
        val dart = DartSide.start()
        dart.connect(DartSide.penInRange())
        // Destroying the activity must end the link and leave the Bluetooth registry with no
        // connections.
        dart.controller.destroy()
        dart.idle(100)
        assertEquals("conn:dis", dart.messages().last())
        assertTrue(Bluetooth.state.registry.connections.isEmpty())
    }

    @Test
    fun afterARebootReplyTheReconnectingCallbacksFindThePenAgainEachTimeItDrops() {
        val dart = DartSide.start()
        val pen = DartSide.penInRange()
        dart.connect(pen)
        // This frame from the pen makes the app drop the link and find the pen again, which shows
        // up as conn:dis followed by a second conn:success.
        pen.send(byteArrayOf(0x02, 0x91.toByte(), 0x00))
        dart.idle(8000)
        assertEquals(listOf("conn:start", "conn:success", "conn:dis", "conn:success"), dart.messages().filter { it.startsWith("conn:") })
        // Each later drop is found again, bringing the count of successes to three.
        pen.dropLink()
        dart.idle(8000)
        assertEquals(3, dart.messages().count { it == "conn:success" })
        assertEquals(listOf("true"), dart.call("isconnect"))
        // A third drop in a row gives up and reports the failure.
        BlePenStreamManager.getInstance().reconnectCount = 2
        pen.dropLink()
        dart.idle(8000)
        assertEquals(listOf("conn:success", "conn:fail"), dart.messages().filter { it.startsWith("conn:") }.takeLast(2))
        assertEquals(listOf("false"), dart.call("isconnect"))
    }

    @Test
    fun theReconnectingScanGivesUpAfterThreeMissesAndReportsTheFailure() {
        val dart = DartSide.start()
        dart.connect(DartSide.penInRange())
        val manager = BlePenStreamManager.getInstance()
        // With the manager pointed at a MAC no pen has, every reconnecting scan misses, and
        // message 4 starts that scan cycle.
        manager.bleDeviceMac = "AA:BB:CC:DD:EE:77"
        manager.handler.sendEmptyMessage(4)
        // After 22 seconds two misses are counted, and the last link state reported to Dart is
        // still the earlier success.
        dart.idle(22000)
        assertEquals(2, manager.retryCount)
        assertEquals("conn:success", dart.messages().last { it.startsWith("conn:") })
        // Another 11 seconds bring the third miss, which reports conn:fail and leaves no further
        // message 4 queued.
        dart.idle(11000)
        assertEquals(3, manager.retryCount)
        assertEquals("conn:fail", dart.messages().last())
        assertFalse(manager.handler.hasMessages(4))
    }

    @Test
    fun inBootModeTheThirdFailedConnectOrNotifyReportsTheFailure() {
        val dart = DartSide.start()
        val pen = DartSide.penInRange()
        dart.connect(pen)
        val manager = BlePenStreamManager.getInstance()
        // Boot mode and the MAC are set by hand, and a reconnecting callback is built directly, so
        // failures can be fed in without a radio.
        manager.bootMode = true
        manager.bleDeviceMac = pen.mac
        val reconnecting = BleGattCallback(1, manager.handler)
        // The first two connect failures stay silent.
        repeat(2) { reconnecting.onConnectFail(manager.bleDevice, null) }
        assertFalse(dart.messages().contains("conn:fail"))
        // The third connect failure reports conn:fail, and a single notify failure in boot mode
        // reports another, making two in all.
        reconnecting.onConnectFail(manager.bleDevice, null)
        NotifyFailureCallback(manager).onFailure(OtherException("notify"))
        assertEquals(listOf("conn:fail", "conn:fail"), dart.messages().filter { it == "conn:fail" })
    }
}
