/*
 * Handles scan progress for the same two modes as the connect callback. In mode 0 the owner is the
 * main activity: its device list is cleared when a scan starts and grows with each device found,
 * and the comma-joined names go out on both channels as scan: and scan end: messages. In other
 * modes the owner is a BlePenHandler wrapping a BlePenStreamManager. Finding the manager's target
 * MAC stops the scan and queues message 5 with that MAC, while a finished scan without it counts
 * against the retry limit.
 */
package app.ble.callback

import android.os.Message
import android.util.Log
import ble.pen.stream.BlePenHandler
import app.ble.core.BlePenStreamManager
import scan.BleScanListener
import scan.ScanManager
import com.galrovo.homework.MainActivity
import device.BleDevice

class BleScanCallback(val mode: Int, val owner: Any) : BleScanListener() {
    override fun onLeScan(bleDevice: BleDevice?) {
        // nothing to do here
    }

    override fun onScanStarted() {
        when (mode) {
            // Mode 0 starts each scan with an empty device list, so names sent later cover only
            // this scan.
            0 -> (owner as MainActivity).devices.clear()
            else -> {
                Log.d("BlePenStreamManager_tag", "onScanStarted: ")
            }
        }
    }

    override fun onScanning(bleDevice: BleDevice?) {
        when (mode) {
            0 -> {
                val activity = owner as MainActivity
                activity.devices.add(bleDevice!!)
                // Every update resends the full name list, not just the new device.
                val names = activity.devices.map { it.name }
                activity.messageChannel.send("scan:" + names.joinToString(","), null)
                activity.pointChannel.send("scan:" + names.joinToString(","), null)
            }
            else -> {
                if (bleDevice?.mac == ((owner as BlePenHandler).owner as BlePenStreamManager).bleDeviceMac) {
                    // The scan is stopped at the first sighting of the target, and message 5
                    // carries the MAC after a 2000 ms delay.
                    ScanManager.controller.stopScan()
                    val msg = Message.obtain()
                    msg.what = 5
                    msg.obj = bleDevice?.mac
                    ((owner as BlePenHandler).owner as BlePenStreamManager).handler!!
                        .sendMessageDelayed(msg, 2000)
                    Log.d("BlePenStreamManager_tag", "onScanned" + bleDevice?.mac)
                }
            }
        }
    }

    override fun onScanFinished(scanResultList: ArrayList<BleDevice>?) {
        when (mode) {
            0 -> {
                val names = scanResultList!!.map { it.name }
                val activity = owner as MainActivity
                activity.messageChannel.send("scan end:" + names.joinToString(","), null)
                activity.pointChannel.send("scan end:" + names.joinToString(","), null)
            }
            else -> {
                // A scan that ends without the target counts as a miss. Scan misses and connect
                // failures share retryCount and its limit.
                var found = false
                scanResultList!!.forEach {
                    if (it.mac == ((owner as BlePenHandler).owner as BlePenStreamManager).bleDeviceMac) {
                        found = true
                    }
                }
                if (!found) {
                    val blePenStreamManager = (owner as BlePenHandler).owner as BlePenStreamManager
                    blePenStreamManager.retryCount = blePenStreamManager.retryCount!!.plus(1)
                    if (blePenStreamManager.retryCount!! > 2) {
                        // too many retries: no new scan is queued and the app's connect callback
                        // reports the failure
                        blePenStreamManager.connectCallback.onConnectFail(blePenStreamManager.bleDevice, null)
                        return
                    }
                    // Unlike a connect failure, this queues message 4 after 1000 ms without
                    // removing any one already pending.
                    blePenStreamManager.handler!!.sendEmptyMessageDelayed(4, 1000)
                }
            }
        }
    }
}
