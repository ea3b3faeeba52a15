package com.galrovo.homework

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import app.ble.core.BlePenStreamManager
import app.channel.MethodCall
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pen.SmartPenStandIn
import java.util.concurrent.TimeUnit

/** The Dart side's part: starts MainActivity, calls its methods and records what it sends. */
class DartSide(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    // Each message the app sends, as "message|text" or "mianp|text".
    val sent = ArrayList<String>()

    init {
        activity.messenger.dartListener = { channel, message -> sent += channel.substringAfterLast('/') + "|" + message }
    }

    // The reply envelope: a one-item list on success, null when not implemented.
    fun call(method: String, arguments: Any? = null, channel: String = METHOD): Any? {
        var reply: Any? = "no reply"
        activity.messenger.deliver("com.yucaicloudschool/$channel", MethodCall(method, arguments)) { reply = it }
        return reply
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    fun messages(channel: String = "message") = sent.filter { it.startsWith("$channel|") }.map { it.substringAfter('|') }

    // Scans for the pen and connects it, until notify on fff2 is on and the keep-alive has run.
    fun connect(pen: SmartPenStandIn) {
        fun clocks() = pen.written.count { it.startsWith("0216") }
        val before = clocks()
        call("startScan")
        idle()
        call("connect", pen.mac)
        idle(3000)
        // The keep-alive runs at once on its timer's own thread: while connected, waits up to two
        // seconds for its clock frame to reach the pen, so that later frames come in a fixed order.
        val deadline = System.currentTimeMillis() + 2000
        while (activity.connected && clocks() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            idle(20)
        }
    }

    companion object {
        const val METHOD = "method"

        fun start(permitted: Boolean = true, enabled: Boolean = true): DartSide {
            BlePenStreamManager.instance = null
            val app = RuntimeEnvironment.getApplication()
            if (permitted) {
                shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            BluetoothAdapter.getDefaultAdapter()?.let { shadowOf(it).setEnabled(enabled) }
            return DartSide(Robolectric.buildActivity(MainActivity::class.java).setup())
        }

        fun penInRange(): SmartPenStandIn = SmartPenStandIn("SP-Pen", "AA:BB:CC:DD:EE:01").also { it.putInRange() }
    }
}
