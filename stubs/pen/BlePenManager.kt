// Stand-in for the BLE client library's manager class: its static client is the one BLE manager
// singleton (Bluetooth.state). merge records the managers merged into this one.
package pen

import app.ble.core.Bluetooth
import context.AppContextHolder

class BlePenManager {
    val merged = ArrayList<BlePenManager?>()

    fun merge(other: BlePenManager?) {
        merged.add(other)
    }

    companion object {
        @JvmField
        val client: AppContextHolder = Bluetooth.state
    }
}
