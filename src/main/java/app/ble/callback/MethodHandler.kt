/*
 * Routes method calls from the app's channel to the main activity and the pen stream manager. Mode
 * 0 serves the full command set; any other mode serves only scanning, connection status and
 * connect. Commands that need a live pen check the activity's connected flag first and answer the
 * string 1 when the action was issued or 0 when not connected. Names it does not know get
 * notImplemented. Success is reported as soon as the manager call returns or the message is
 * queued.
 */
package app.ble.callback

import android.os.Message
import app.ble.core.BlePenStreamManager
import app.channel.MethodCall
import app.channel.MethodCallHandler
import app.channel.MethodResult
import scan.ScanManager
import com.galrovo.homework.MainActivity

class MethodHandler(val activity: MainActivity, val mode: Int) :
    MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (mode) {
            0 -> {
                binMethodCall(call, result)
            }

            else -> {
                penMethodCall(call, result)
            }
        }
    }

    private fun penMethodCall(call: MethodCall, result: MethodResult) {

        // startScan and connect pass the result on to the activity, which answers it; isconnect
        // answers true or false as text.
        when (call.method) {
            "startScan" -> activity.checkBluetoothAndScan(result)
            "isconnect" -> result.success((activity.connected).toString())
            "connect" -> activity.connectDevice(result, call.arguments)
            "stopScan" -> {
                BlePenStreamManager.getInstance()
                ScanManager.controller.stopScan()
                result.success("1")
            }
            else -> result.notImplemented()
        }
    }

    private fun binMethodCall(call: MethodCall, result: MethodResult) {
        when (call.method) {
            "startScan" -> activity.checkBluetoothAndScan(result)
            "clearMemory" -> {
                if (activity.connected) {
                    // queue the pen's clear-memory command
                    val blePenStreamManager = BlePenStreamManager.getInstance()
                    // Message 6 carries the command string as its payload and is posted 10 ms
                    // later; if the manager has no handler, nothing is sent, though 1 is still
                    // returned.
                    val message = Message.obtain()
                    message.what = 6
                    message.obj = "021700BF"
                    blePenStreamManager.handler?.sendMessageDelayed(message, 10)
                    result.success("1")
                } else {
                    result.success("0")
                }
            }

            "isconnect" -> result.success((activity.connected).toString())
            "pInfo" -> {
                if (activity.connected) {
                    BlePenStreamManager.getInstance().requestPenInfo()
                    result.success("1")
                } else {
                    result.success("0")
                }
            }

            "disconnect" -> {
                // Disconnect needs both a selected device and the connected flag; if either is
                // missing, it returns 0.
                if (activity.selectedDevice != null && activity.connected) {
                    BlePenStreamManager.getInstance().disconnectDevice(activity.selectedDevice)
                    result.success("1")
                } else {
                    result.success("0")
                }
            }

            "startReceive" -> {
                if (activity.connected) {
                    BlePenStreamManager.getInstance().startReceiveMode()
                    result.success("1")
                } else {
                    result.success("0")
                }
            }

            "connect" -> { activity.connectDevice(result, call.arguments) }
            "stopScan" -> {
                BlePenStreamManager.getInstance()
                ScanManager.controller.stopScan()
                result.success("1")
            }
            "setTime" -> {
                if (activity.connected) {
                    // Sends the phone's current epoch time in milliseconds to the pen.
                    BlePenStreamManager.getInstance().sendPenTimeSync(System.currentTimeMillis())
                    result.success("1")
                } else {
                    result.success("0")
                }
            }
            else -> result.notImplemented()
        }
    }
}
