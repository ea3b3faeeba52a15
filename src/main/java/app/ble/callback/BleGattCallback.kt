/*
 * Relays pen connection start and failure to one of two owners chosen by mode. With mode 0 the
 * owner is the main activity, which gets conn:start or conn:fail on both its message and point
 * channels and has its connected flag cleared on failure. Any other mode expects a BlePenHandler
 * whose owner is a BlePenStreamManager. There, a failure for the manager's own device in boot mode
 * raises the shared retry count and schedules handler message 4 until the limit is passed.
 */
package app.ble.callback

import android.bluetooth.BluetoothGattCallback
import android.util.Log
import ble.pen.stream.BlePenHandler
import app.ble.core.BlePenStreamManager
import com.galrovo.homework.MainActivity
import device.BleDevice
import exception.BleException

class BleGattCallback(val mode: Int, val owner: Any) : BluetoothGattCallback() {
    fun onConnectStart() {
        when (mode) {
            0 -> {
                val activity = owner as MainActivity
                activity.messageChannel.send("conn:start", null)
                activity.pointChannel.send("conn:start", null)
            }

            else -> {
                Log.d("BlePenStreamManager_tag", "onStartConnect: ")
            }
        }
    }

    fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
        when (mode) {
            0 -> {
                val activity = owner as MainActivity
                activity.messageChannel.send("conn:fail", null)
                activity.pointChannel.send("conn:fail", null)
                activity.connected = false
            }

            else -> {
                // Failures for other devices are ignored, as are failures outside boot mode.
                if (bleDevice?.mac == ((owner as BlePenHandler).owner as BlePenStreamManager).bleDeviceMac) {
                    val blePenStreamManager = (owner as BlePenHandler).owner as BlePenStreamManager
                    if (blePenStreamManager.bootMode) {
                        Log.d(
                            "BlePenStreamManager_tag",
                            "onConnectFail: " + bleDevice?.mac
                        )
                        // retryCount must be non-null here. With a starting count of 0, the
                        // third failure passes the limit of 2.
                        blePenStreamManager.retryCount = blePenStreamManager.retryCount!!.plus(1)
                        if (blePenStreamManager.retryCount!! > 2) {
                            // too many retries: no retry is queued and the app's connect callback
                            // reports the failure
                            blePenStreamManager.connectCallback.onConnectFail(bleDevice, exception)
                            return
                        }
                        // Removing a pending message 4 first means repeated failures restart the
                        // 3000 ms delay instead of stacking several queued retries.
                        blePenStreamManager.handler!!.removeMessages(4)
                        blePenStreamManager.handler!!.sendEmptyMessageDelayed(4, 3000)
                    }
                }
            }
        }
    }
}
