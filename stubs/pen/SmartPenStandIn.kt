// Stand-in for the smart pen, a device: it shows up in a scan under the name and MAC it is given,
// accepts the link, offers the service whose characteristic fff2 notifies and takes writes,
// answers each frame written to it with its reply frame (request code + 0x80, CRC computed)
// carrying the values it was set up with, and sends its coordinate frames once output mode is
// on. Robolectric's Bluetooth shadows are the radio, and it holds the GATT link while it is up.
// Used by the start example and the tests.
package pen

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import checksum.Checksum
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

class SmartPenStandIn(val name: String, val mac: String) {
    // A pen that doesn't answer never completes the link; a muted one takes frames and replies to none.
    var answers = true
    var muted = false
    var battery = 80
    var memory = 3
    var syncNumber = "PEN00000000001"
    var model = "SP-1"
    // The pen's clock, in seconds since 2018-01-01 00:00:00 local time, as the app reads it.
    var clockSeconds = (System.currentTimeMillis() - EPOCH_2018) / 1000
    // Frames (without their check byte) sent once output mode is on.
    val strokeFrames = ArrayList<ByteArray>()
    // Every frame the app wrote, as hex.
    val written = ArrayList<String>()

    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val characteristic = BluetoothGattCharacteristic(
        UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )

    fun putInRange() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { onNewGatt(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
    }

    // The pen ends the link on its own.
    fun dropLink() {
        shadowOf(gatt).notifyDisconnection(mac)
    }

    // A status report (command 0x80): status, then its value.
    fun report(status: Int, value: Int) = send(byteArrayOf(0x02, 0x80.toByte(), 0x02, status.toByte(), value.toByte()))

    // Sends one frame to the app with its check byte appended (the computed one unless given).
    fun send(frame: ByteArray, check: Int = Checksum().compute(frame, frame.size).toInt()) {
        val full = frame + check.toByte()
        handler.post {
            @Suppress("DEPRECATION")
            characteristic.value = full
            app?.onCharacteristicChanged(gatt!!, characteristic, full)
        }
    }

    private fun onNewGatt(newGatt: BluetoothGatt) {
        gatt = newGatt
        val shadow = shadowOf(newGatt)
        app = shadow.gattCallback
        val service = BluetoothGattService(
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )
        if (characteristic.service == null) {
            characteristic.addDescriptor(
                BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE
                )
            )
            service.addCharacteristic(characteristic)
        }
        shadow.addDiscoverableService(characteristic.service)
        shadow.allowCharacteristicNotification(characteristic)
        shadow.setGattCallback(Radio(app!!))
        if (answers) {
            handler.post { shadow.notifyConnection(mac) }
        }
    }

    // What the pen answers to a frame the app wrote.
    private fun answer(frame: ByteArray) {
        written += frame.joinToString("") { "%02X".format(it) }
        if (muted) return
        val command = frame[1].toInt() and 0xFF
        val reply = 0x80 or command
        when (command) {
            0x08 -> send(byteArrayOf(0x02, reply.toByte(), 0x0A, battery.toByte(), memory.toByte(), 0, 0, 0, 0, 0x21, 1, 0x11, 1))
            0x0F -> send(byteArrayOf(0x02, reply.toByte(), (model.length + 1).toByte(), 0x81.toByte()) + model.toByteArray())
            0x14 -> send(byteArrayOf(0x02, reply.toByte(), syncNumber.length.toByte()) + syncNumber.toByteArray())
            0x16 -> {
                clockSeconds = (0..3).sumOf { (frame[3 + it].toLong() and 0xFF) shl (8 * it) }
                send(byteArrayOf(0x02, reply.toByte(), 0x01, 0x00))
            }
            0x18 -> send(byteArrayOf(0x02, reply.toByte(), 0x04) + ByteArray(4) { (clockSeconds shr (8 * it)).toByte() })
            0x12 -> {
                send(byteArrayOf(0x02, reply.toByte(), 0x01, 0x00))
                if (frame[3].toInt() == 1) strokeFrames.forEach { send(it) }
            }
            0x1F -> {}
            else -> send(byteArrayOf(0x02, reply.toByte(), 0x01, 0x00))
        }
    }

    private inner class Radio(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // What BluetoothManager.getConnectionState(device, GATT) reads; the pen is the one link.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                val manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)
                shadowOf(manager).addDevice(BluetoothProfile.GATT, newState, gatt.device)
            } else {
                ShadowBluetoothManager.reset()
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
            val frame = written.value.copyOf()
            app.onCharacteristicWrite(gatt, written, status)
            answer(frame)
        }
    }

    companion object {
        val EPOCH_2018: Long = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2018-01-01 00:00:00")!!.time
    }
}
