package task

import app.ble.core.BlePenStreamManager
import app.ble.core.Bluetooth
import device.BleDevice

/**
 * Ends the link to a pen, posted on the manager's handler: kind 4 for the given device, kind 5
 * for the manager's own device. Where the link was made by the reconnecting callbacks, ending
 * it starts their scan for the remembered pen.
 */
class PenRunnable(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        val device = if (kind == 4) target as BleDevice else (target as BlePenStreamManager).bleDevice
        Bluetooth.state.disconnect(device)
    }
}
