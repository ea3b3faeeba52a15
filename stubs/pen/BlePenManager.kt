// Stand-in for the BLE client library's manager class: its static client is the one BLE manager
// singleton (Bluetooth.state).
package pen

import app.ble.core.Bluetooth
import context.AppContextHolder

class BlePenManager {
    companion object {
        @JvmField
        val client: AppContextHolder = Bluetooth.state
    }
}
