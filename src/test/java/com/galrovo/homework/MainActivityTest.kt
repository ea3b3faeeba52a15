/*
 * Checks MainActivity's behaviour as the Dart side sees it, with each test starting the activity
 * through DartSide.start. Results are read from the reply envelope or from the messages the app
 * sends. A reply is a one-item string list, or null for a method the channel does not handle.
 * Before starting, tests change adapter support, adapter state or granted permissions to reach
 * each branch of startScan.
 */
package com.galrovo.homework

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import app.channel.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The two method channels are registered as messenger handlers, while message and mianp are
     * outgoing channels and are checked by name only.
     */
    @Test
    fun startRegistersTheFourChannels() {
        val dart = DartSide.start()
        val names = listOf("method", "mainm").map { "com.yucaicloudschool/$it" }
        assertTrue(dart.activity.messenger.handlers.keys.containsAll(names))
        assertEquals("com.yucaicloudschool/message", dart.activity.messageChannel.name)
        assertEquals("com.yucaicloudschool/mianp", dart.activity.pointChannel.name)
    }

    @Test
    fun isconnectIsFalseBeforeAConnection() {
        assertEquals(listOf("false"), DartSide.start().call("isconnect"))
    }

    @Test
    fun startScanWithoutAnAdapterAnswersZero() {
        // With Bluetooth marked unsupported before start, there is no default adapter, so
        // startScan takes its no-adapter branch and answers 0.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(listOf("0"), DartSide.start().call("startScan"))
    }

    @Test
    fun startScanWithTheAdapterOffAsksToEnableIt() {
        val dart = DartSide.start(enabled = false)
        // With the adapter off, startScan answers 2 and launches the enable request instead of
        // scanning.
        assertEquals(listOf("2"), dart.call("startScan"))
        val request = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // Cancelling the enable request must put a toast message on the message channel.
        shadowOf(dart.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("toast:拒绝蓝牙权限"), dart.messages())
    }

    @Test
    fun startScanWithPermissionsMissingAsksForThemAndAnswersOnceTheUserChooses() {
        val dart = DartSide.start(permitted = false)
        DartSide.penInRange()
        val replies = ArrayList<Any?>()
        // Delivered directly rather than through DartSide.call, so that replies arriving later,
        // after the permission result, are still collected.
        fun startScan() = dart.activity.messenger.deliver("com.yucaicloudschool/method", MethodCall("startScan", null)) { replies += it }
        startScan()
        val asked = shadowOf(dart.activity).lastRequestedPermission
        // Request code 3 must come back through onRequestPermissionsResult before the held call is
        // answered.
        assertEquals(3, asked.requestCode)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions.toList())
        dart.idle()
        // While the permission request is pending, nothing is sent and nothing is answered.
        assertTrue(dart.sent.isEmpty() && replies.isEmpty())
        // Granting resumes the held call: the scan finds the pen, and the held reply becomes 1.
        dart.activity.onRequestPermissionsResult(3, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        dart.idle()
        assertEquals(listOf("scan:SP-Pen"), dart.messages())
        startScan()
        // A second call asks again, and a denial answers 0 without scanning.
        dart.activity.onRequestPermissionsResult(3, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(listOf("1"), listOf("0")), replies)
    }

    @Test
    fun unknownMethodsAreNotImplementedAndTheMainmChannelAnswersOnlyItsFour() {
        val dart = DartSide.start()
        // An unknown method gets the null reply that means not implemented.
        assertNull(dart.call("fly"))
        assertEquals(listOf("false"), dart.call("isconnect", channel = "mainm"))
        // pInfo exists on the method channel but not on mainm, so the same name answers null there
        // and 0 on the method channel while unconnected.
        assertNull(dart.call("pInfo", channel = "mainm"))
        assertEquals(listOf("0"), dart.call("pInfo"))
    }
}
