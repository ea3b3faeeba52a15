/*
 * Routes Android Handler messages for a BLE pen link and for a codec input queue, casting the
 * owner by kind: 0 feeds queued buffers and parameters into a codec, 1 drives the pen's command
 * queues, 2 handles the life cycle of one GATT connection, 3 handles GATT results and timeouts,
 * and any other kind filters scan results for a weakly held scan callback. On the pen path, frames
 * enter writeQueue (what 1) or responseQueue (what 6), and only the head of each queue is in
 * flight. The next frame goes out when a write is confirmed (what 50) or a matching reply arrives
 * (what 19). Timeouts are delayed messages on the same handlers, and the success paths remove them
 * before they fire. A connection moves from connect (what 3) through discovery (4 to 6), which
 * resets BlePenStreamManager and schedules notify setup; notify success (18) sends the first
 * command and starts a keep-alive timer.
 */
package ble.pen.stream

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import hex.HexUtil
import log.BleLog
import app.ble.callback.BleGattCallback as ConnectCallback
import app.ble.callback.BleScanCallback as ScanConnectCallback
import client.BleClient
import collection.DeviceMap
import com.galrovo.homework.MainActivity
import connection.BleConnection
import checksum.Checksum
import device.BleDevice
import device.GattEvent
import exception.GattException
import exception.OtherException
import exception.StatusException
import pen.BlePenManager
import app.ble.core.BlePenStreamManager
import app.ble.core.ConnectionCheckTask as KeepAliveTask
import app.ble.core.NoOpCallback as MtuCallback
import app.ble.core.NotifyFailureCallback as NotifyCallback
import app.ble.core.WriteFailureCallback as WriteCallback
import layout.SharedPrefsUtil as Prefs
import registry.DeviceRegistry
import scan.DeviceScanCallback
import scan.ScanManager
import scan.ScanResultRunnable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedList
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One handler type serves five roles, and kind decides how owner is cast for every message. A
 * handler must therefore be built with the kind that matches its owner, or the cast in
 * handleMessage throws ClassCastException on the first message.
 */
class BlePenHandler : Handler {
    /**
     * 0, 1, 2 and 3 select the codec, stream, connection and GATT branches; any other value takes
     * the scan branch, including 4, which the scan constructor sets.
     */
    @JvmField
    val kind: Int
    /**
     * The object each message acts on. For the scan kind it is a WeakReference to the callback
     * rather than the callback itself, and the scan branch unwraps it per message.
     */
    @JvmField
    val owner: Any

    /**
     * Scan constructor: kind is fixed at 4 and the callback is held weakly, so this handler alone
     * does not keep it reachable. Once it has been collected, its messages are dropped without
     * effect.
     */
    constructor(looper: Looper, owner: DeviceScanCallback) : super(looper) {
        kind = 4
        this.owner = WeakReference(owner)
    }

    /**
     * General constructor: owner is kept strongly and must be the type kind expects, i.e.
     * CodecInputQueue, BlePenStreamManager, BleConnection or BleClient for kinds 0 to 3.
     */
    constructor(owner: Any, looper: Looper, kind: Int) : super(looper) {
        this.owner = owner
        this.kind = kind
    }

    @SuppressLint("MissingPermission")
    override fun handleMessage(msg: Message) {
        when (kind) {
            0 -> {
                // Codec branch: what 1 and 2 queue a filled input buffer, 3 signals a waiter, and
                // 4 applies a parameter bundle. Any RuntimeException is parked in pendingException
                // rather than thrown on this looper, where another thread can pick it up.
                val queue = owner as CodecInputQueue
                var params: QueuedInput? = null
                when (msg.what) {
                    1 -> {
                        // Plain buffer: the offset is always 0, so params.size bytes from the
                        // start of buffer params.index are queued with the given timestamp and
                        // flags.
                        params = msg.obj as QueuedInput
                        try {
                            queue.codec.queueInputBuffer(
                                params.index,
                                0,
                                params.size,
                                params.presentationTimeUs,
                                params.flags
                            )
                        } catch (e: RuntimeException) {
                            // Stores the exception only if none is pending. compareAndSet succeeds
                            // on null, and the loop ends as soon as any error is held, so the
                            // first failure is kept and later ones are dropped.
                            val pending = queue.pendingException
                            while (!pending.compareAndSet(null, e) && pending.get() == null) {
                            }
                        }
                    }
                    2 -> {
                        params = msg.obj as QueuedInput
                        try {
                            // The secure call runs under the shared queueLock so it does not
                            // overlap other code synchronized on that lock. cryptoInfo takes the
                            // place of the size used on the plain path.
                            synchronized(CodecInputQueue.queueLock) {
                                queue.codec.queueSecureInputBuffer(
                                    params.index,
                                    0,
                                    params.cryptoInfo,
                                    params.presentationTimeUs,
                                    params.flags
                                )
                            }
                        } catch (e: RuntimeException) {
                            val pending = queue.pendingException
                            while (!pending.compareAndSet(null, e) && pending.get() == null) {
                            }
                        }
                    }
                    3 -> {
                        // A looper runs messages in the order they were posted. Opening the
                        // condition here therefore tells a waiter that every buffer and parameter
                        // message posted before this one has already been handled.
                        queue.condition.open()
                    }
                    4 -> {
                        // Parameter bundles are not pooled. params stays null on this path, so
                        // nothing is returned to the pool below.
                        val parameters = msg.obj as Bundle
                        try {
                            queue.codec.setParameters(parameters)
                        } catch (e: RuntimeException) {
                            val pending = queue.pendingException
                            while (!pending.compareAndSet(null, e) && pending.get() == null) {
                            }
                        }
                    }
                    else -> {
                        val pending = queue.pendingException
                        // An unknown what is recorded as an IllegalStateException whose message is
                        // the what number, under the same first-error-wins rule as the other
                        // failures.
                        val error = IllegalStateException(msg.what.toString())
                        while (!pending.compareAndSet(null, error) && pending.get() == null) {
                        }
                    }
                }
                // queued parameters go back to the shared pool for reuse
                val finished = params
                // Only what 1 and 2 set params, so only QueuedInput objects go back into the pool.
                // The pool is shared by every queue and guarded by its own monitor, so the add is
                // synchronized on it.
                if (finished != null) {
                    val pool = CodecInputQueue.paramsPool
                    synchronized(pool) {
                        pool.add(finished)
                    }
                }
            }
            1 -> {
                // Stream branch: owner is the BlePenStreamManager. writeQueue holds frames
                // confirmed by a write result, and responseQueue holds frames that wait for a
                // reply notification. In each queue only the head is sent at a time.
                super.handleMessage(msg)
                when (msg.what) {
                    0 -> {
                        // Reply timeout, posted by what 7 2000 ms after a write and removed by
                        // what 19 when the matching reply arrives. If no reply has come, the head
                        // is taken off responseQueue and posted as what 7 after 100 ms, which
                        // writes it once more.
                        if ((owner as BlePenStreamManager).responseReceived == false) {
                            if ((owner as BlePenStreamManager).responseQueue != null && (owner as BlePenStreamManager).responseQueue!!.size > 0) {
                                val buff = (owner as BlePenStreamManager).responseQueue!!.removeFirst() as String
                                val msg = android.os.Message.obtain()
                                msg.what = 7
                                msg.obj = buff
                                (owner as BlePenStreamManager).handler.sendMessageDelayed(msg, 100)
                            }
                        } else {
                            // A reply already arrived for this frame, so nothing is resent.
                            return
                        }
                    }
                    1 -> {
                        // Enqueues a frame for writeQueue. A null writeQueue drops the frame.
                        val buffHex = msg.obj as String
                        BleLog.e("onWrite add :" + buffHex)
                        val writeQueue = (owner as BlePenStreamManager).writeQueue
                        if (writeQueue != null) {
                            writeQueue.add(buffHex)
                            // A size of 1 after the add means the queue was empty and nothing is
                            // in flight, so this frame is sent right away. Otherwise what 50 sends
                            // it once every frame ahead of it has been confirmed.
                            if ((owner as BlePenStreamManager).writeQueue.size == 1) {
                                val msg = android.os.Message.obtain()
                                msg.what = 2
                                msg.obj = buffHex
                                this.sendMessageDelayed(msg, 1)
                            }
                            // Any newly queued frame that starts with 0242 begins a fresh run of
                            // resend attempts counted by what 8.
                            if (buffHex.startsWith("0242")) {
                                (owner as BlePenStreamManager).resendCount = 0
                            }
                        }
                    }
                    2 -> {
                        val buffHex = msg.obj as String
                        // Writes the hex frame as bytes. writeCallback receives the outcome, and a
                        // success (what 50 of the GATT branch) removes the head of writeQueue and
                        // sends the next frame.
                        BlePenManager.client.write(
                            (owner as BlePenStreamManager).bleDevice,
                            HexUtil.hexStringToBytes(buffHex),
                            (owner as BlePenStreamManager).writeCallback
                        )
                        // A 0242 frame waits for a reply: what 8 fires after 2000 ms unless the
                        // 194 reply, which is 0x42 plus 0x80, removes it first.
                        if (buffHex.startsWith("0242")) {
                            (owner as BlePenStreamManager).responseReceived = false
                            val msg = android.os.Message.obtain()
                            msg.what = 8
                            msg.obj = buffHex
                            this.sendMessageDelayed(msg, 2000)
                        }
                    }
                    3 -> {
                        // Notify setup for characteristic fff2, scheduled by what 6 of the
                        // connection branch 1000 ms after services are found. The callback must be
                        // set, and a null callback throws IllegalArgumentException.
                        Log.d("BlePenStreamManager_tag", "opening notify : ")
                        val actions = BlePenManager.client
                        val device = (owner as BlePenStreamManager).bleDevice
                        val callback = (owner as BlePenStreamManager).notifyCallback
                            ?: throw IllegalArgumentException("BleNotifyCallback can not be Null!")
                        //打开notify之前关闭对应的功能
                        if (actions.registry != null) {
                            val connection =
                                actions.registry.getConnection(device)
                            // No registered connection for the device, so the failure is reported
                            // at once and no timeout is armed.
                            if (connection == null) {
                                callback.onFailure(OtherException("This device not connect!"))
                                return
                            }
                            val connectManager = connection.newConnector()
                            // Selects the characteristic by UUID on a new connector;
                            // characteristic is null if the device does not expose it.
                            connectManager.withCharacteristic("0000fff2-0000-1000-8000-00805f9b34fb")
                            val notifyCharacteristic =
                                connectManager.characteristic
                            if (notifyCharacteristic != null
                                && (notifyCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                            ) {
                                // Clears any earlier notify timeout before a new one is armed, so
                                // at most one is pending.
                                connectManager.removeNotifyTimeout()
                                callback.uuid = "0000fff2-0000-1000-8000-00805f9b34fb"
                                // The callback gets the connector's handler and is registered
                                // under the UUID. Incoming notifications (what 19) and the setup
                                // result (what 18) are then posted with it as msg.obj.
                                callback.handler = connectManager.handler
                                synchronized(connection) {
                                    connection.notifyCallbacks.put(
                                        "0000fff2-0000-1000-8000-00805f9b34fb",
                                        callback
                                    )
                                }
                                // Timeout: what 17 on the connector's handler calls onFailure
                                // after 10000 ms unless what 18 removes it. Each failure path
                                // below removes it first, so a failure is reported only once.
                                val msgOpen = connectManager.handler.obtainMessage(
                                    17, callback
                                )
                                connectManager.handler.sendMessageDelayed(
                                    msgOpen,
                                    10000L
                                )
                                val gatt = connectManager.gatt
                                val characteristic =
                                    connectManager.characteristic
                                if (gatt != null && characteristic != null) {
                                    // Enables local delivery of notifications; the device starts
                                    // sending only after the descriptor write below.
                                    val enable =
                                        gatt.setCharacteristicNotification(characteristic, true)
                                    if (!enable) {
                                        connectManager.removeNotifyTimeout()
                                        callback.onFailure(OtherException("gatt setCharacteristicNotification fail"))
                                        return
                                    }
                                    // Descriptor 0x2902 is the standard client characteristic
                                    // configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
                                    // into it asks the device to notify, and its result comes back
                                    // as what 18.
                                    val descriptor = characteristic.getDescriptor(
                                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                                    )
                                    if (descriptor == null) {
                                        connectManager.removeNotifyTimeout()
                                        callback.onFailure(OtherException("descriptor equals null"))
                                        return
                                    }
                                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    val result = gatt.writeDescriptor(descriptor)
                                    // A false return means the write was not started, so no what
                                    // 18 will follow. The timeout is removed and the failure
                                    // reported here instead.
                                    if (!result) {
                                        connectManager.removeNotifyTimeout()
                                        callback.onFailure(OtherException("gatt writeDescriptor fail"))
                                    }
                                } else {
                                    connectManager.removeNotifyTimeout()
                                    callback.onFailure(OtherException("gatt or characteristic equal null"))
                                }
                            } else {
                                // The characteristic is missing or lacks PROPERTY_NOTIFY. No
                                // timeout was armed on this path, so none needs removing.
                                callback.onFailure(OtherException("this characteristic not support notify!"))
                            }
                        }
                    }
                    4 -> {
                        (owner as BlePenStreamManager).rebootConnect = true
                        val actions = BlePenManager.client
                        val scanner = ScanManager.controller
                        // A running scan (state 2) is stopped first so that scanAndConnect can
                        // start its own.
                        if (scanner.state == 2) {
                            scanner.stopScan()
                        }
                        // Mode 1 with this handler as owner. The disconnect path (what 2 of the
                        // connection branch) casts the callback owner back to BlePenHandler and
                        // reads its stream manager.
                        val connection = ScanConnectCallback(1, this)
                        actions.scanAndConnect(connection)
                    }
                    5 -> {
                        // Connects directly to a known MAC, and a null obj is ignored. The
                        // BleDevice wraps the adapter's remote device, with the other constructor
                        // arguments zero or null.
                        val mac1 = msg.obj as String?
                        Log.d("BlePenStreamManager_tag", "connecting : " + mac1)
                        if (mac1 != null) {
                            val actions = BlePenManager.client
                            val device =
                                actions.bluetoothAdapter.getRemoteDevice(mac1)
                            actions.connect(BleDevice(device, 0, null, 0L), ConnectCallback(1, this))
                        }
                    }
                    6 -> {
                        // Enqueues a frame for responseQueue. A frame equal to one already queued
                        // is dropped, so the same command cannot wait twice; a null queue drops
                        // the frame as well.
                        val buffHex = msg.obj as String
                        if ((owner as BlePenStreamManager).responseQueue != null && !(owner as BlePenStreamManager).responseQueue!!.contains(buffHex)) {
                            (owner as BlePenStreamManager).responseQueue!!.add(buffHex)
                            // A size of 1 after the add means no reply was awaited, so the frame
                            // is sent through what 7 after 1 ms. Otherwise it waits until the
                            // reply to the head arrives.
                            if ((owner as BlePenStreamManager).responseQueue!!.size == 1) {
                                val msg = android.os.Message.obtain()
                                msg.what = 7
                                msg.obj = buffHex
                                this.sendMessageDelayed(msg, 1)
                            }
                        } else {
                            BleLog.e("onWrite add with response but repeat so ignore :" + buffHex)
                        }
                    }
                    7 -> {
                        val buffHex = msg.obj as String
                        // The command byte is hex characters 2 and 3. For "0212010018" that is
                        // "12", i.e. 18, and for "0208002B" it is "08", i.e. 8. substring throws
                        // if the frame is shorter than 4 characters.
                        val command: Int = Integer.parseInt(buffHex.substring(2, 4), 16)
                        // In bootMode, commands of 0x10 and above are dropped except 0x18, so
                        // "0212010018" (0x12) is dropped and "0208002B" (8) is sent. writeMode0
                        // includes 0x18 as well and is used below once reconnectCount exceeds 2.
                        val bootloaderMode = command >= 0x10 && command != 0x18
                        val writeMode0 = command >= 0x10

                        if ((owner as BlePenStreamManager).bootMode == true && bootloaderMode) {
                            BleLog.e("boot mode not support remove:" + buffHex)
                            // The dropped frame is the head of the queue. The next one becomes the
                            // head and is sent after 100 ms, so one unsupported frame does not
                            // stall the queue and the reply to the next one still matches it.
                            if ((owner as BlePenStreamManager).responseQueue != null && (owner as BlePenStreamManager).responseQueue!!.size > 0) {
                                (owner as BlePenStreamManager).responseQueue!!.remove()
                            }
                            if ((owner as BlePenStreamManager).responseQueue != null && (owner as BlePenStreamManager).responseQueue!!.size > 0) {
                                val buff = (owner as BlePenStreamManager).responseQueue!!.getFirst() as String
                                val msgNext = android.os.Message.obtain()
                                msgNext.what = 7
                                msgNext.obj = buff
                                (owner as BlePenStreamManager).handler.sendMessageDelayed(msgNext, 100)
                            }
                            return
                        }

                        // After more than two reconnects in boot mode, 0x18 is dropped too, and
                        // the queue moves on to its next frame in the same way as above.
                        if ((owner as BlePenStreamManager).bootMode == true && (owner as BlePenStreamManager).reconnectCount > 2 && writeMode0) {
                            BleLog.e("boot write not support remove:" + buffHex)
                            if ((owner as BlePenStreamManager).responseQueue != null && (owner as BlePenStreamManager).responseQueue!!.size > 0) {
                                (owner as BlePenStreamManager).responseQueue!!.remove()
                            }
                            if ((owner as BlePenStreamManager).responseQueue != null && (owner as BlePenStreamManager).responseQueue!!.size > 0) {
                                val buff = (owner as BlePenStreamManager).responseQueue!!.getFirst() as String
                                val msgNext = android.os.Message.obtain()
                                msgNext.what = 7
                                msgNext.obj = buff
                                (owner as BlePenStreamManager).handler.sendMessageDelayed(msgNext, 100)
                            }
                            return
                        }
                        // Writes the head frame. responseReceived stays false until what 19 sees
                        // the matching reply.
                        BlePenManager.client.write(
                            (owner as BlePenStreamManager).bleDevice,
                            HexUtil.hexStringToBytes(buffHex),
                            (owner as BlePenStreamManager).writeCallback
                        )
                        (owner as BlePenStreamManager).responseReceived = false
                        // Reply timeout: what 0 fires after 2000 ms, and what 19 removes it when
                        // the reply matches.
                        val msgNext = android.os.Message.obtain()
                        msgNext.what = 0
                        msgNext.obj = buffHex
                        this.sendMessageDelayed(msgNext, 2000)
                    }
                    8 -> {
                        val manager = owner as BlePenStreamManager
                        // resendCount counts the 2000 ms timeouts in a row for a 0242 frame. On
                        // the fifth timeout no further rewrite is scheduled and the failure is
                        // logged.
                        if (++manager.resendCount >= 5) {
                            BleLog.e("onWrite reexecute 0242 五次无效返回失败:")
                        } else {
                            // Rewrites the frame through what 2, which arms the next what 8, so
                            // retries repeat every 2000 ms until a 194 reply cancels them. Since
                            // what 1 resets the count to 0, one initial write plus four rewrites
                            // are made before the fifth timeout stops.
                            val buffHex = msg.obj as String
                            val msg1 = android.os.Message.obtain()
                            msg1.what = 2
                            msg1.obj = buffHex
                            this.sendMessageDelayed(msg1, 0)
                            BleLog.e("onWrite reexecute 0242 :" + buffHex)
                        }
                    }
                }
            }
            2 -> {
                // Connection branch: owner is the BleConnection of one device.
                handleConnectionMessage(msg)
            }
            3 -> {
                // GATT branch: owner is the BleClient whose handler carries the results and
                // timeouts of write, notify, MTU and other operations.
                handleGattMessage(msg)
            }
            else -> {
                // Scan branch: the callback is held weakly, and if it has been collected the
                // message is dropped.
                val o: DeviceScanCallback? = (owner as WeakReference<*>).get() as DeviceScanCallback?
                if (o != null) {
                    when (msg.what) {
                        0 -> {
                            // Each scan result with a name and a MAC is first posted to the main
                            // handler unfiltered. It is then passed to onDeviceFound only if it
                            // passes the filters.
                            val scanResult = msg.obj as BleDevice?
                            scanResult?.let {
                                if (scanResult.getName() != null && scanResult.getMac() != null) {
                                    o.mainHandler.post(ScanResultRunnable(o, scanResult, 0))
                                    val scanFilterOK = AtomicBoolean(false)
                                    // With no MAC filter and no name filter, every named device is
                                    // reported.
                                    if (TextUtils.isEmpty(o.deviceMac) && (o.deviceNames == null || o.deviceNames!!.size < 1)) {
                                        o.onDeviceFound(scanResult)
                                    } else {
                                        if (!TextUtils.isEmpty(o.deviceMac)) {
                                            // The MAC filter is a substring test on the device
                                            // MAC, and a miss drops the result even if a name
                                            // would match.
                                            if (scanResult.getMac().contains(o.deviceMac!!)) {
                                                scanFilterOK.set(true)
                                            } else {
                                                return
                                            }
                                        }
                                        if (o.deviceNames != null && o.deviceNames!!.size > 0) {
                                            val deviceName = scanResult.getName()
                                            // When a name filter is set, an empty name never
                                            // matches.
                                            if (TextUtils.isEmpty(deviceName)) {
                                                return
                                            }
                                            // fuzzy selects a substring match, otherwise equality
                                            // is required. The loop stops at the first match, and
                                            // a miss on every name leaves the flag false even if
                                            // the MAC matched. For example, "Pen" with fuzzy set
                                            // accepts "Pen-01", while an exact match does not.
                                            for (name in o.deviceNames!!) {
                                                if (if (o.fuzzy) deviceName.contains(name) else deviceName.toString() == name) {
                                                    scanFilterOK.set(true)
                                                    break
                                                } else scanFilterOK.set(false)
                                            }
                                        }
                                        // When both filters are set, both must pass.
                                        if (scanFilterOK.get()) {
                                            o.onDeviceFound(scanResult)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the connection life cycle of one BleConnection. what 3 connects, 4 reports connected
     * and starts discovery, and 6 reports services found; 1, 5 and 7 report connect, discovery and
     * timeout failures, and 2 reports a disconnect. connectState becomes 3 when ready, 4 after a
     * failure and 5 after a disconnect.
     */
    private fun handleConnectionMessage(msg: Message) {
        val gattManager: BleConnection = owner as BleConnection
        when (msg.what) {
            1 -> {
                // Connect failure: the GATT is disconnected, its cache refreshed and the GATT
                // closed before any retry, so a new attempt starts from a fresh object.
                gattManager.disconnectGatt()
                gattManager.refreshDeviceCache()
                gattManager.closeGatt()
                val client = BlePenManager.client
                // Retries only while retryCount is negative. Each retry adds one and posts what 3
                // after 10000 ms, so a count of -2 gives two retries before the failure is
                // reported; at 0 or above the failure is reported at once.
                if (gattManager.retryCount < 0) {
                    BleLog.i("Connect fail, try reconnect 10000 Millisecond later")
                    gattManager.retryCount = gattManager.retryCount + 1
                    val msgLater: Message = (owner as BleConnection).mainHandler.obtainMessage()
                    msgLater.what = 3
                    (owner as BleConnection).mainHandler.sendMessageDelayed(msgLater, 10000)
                    return
                }
                // On the final failure the counter resets, state becomes 4, the link leaves the
                // connecting list, and the callback receives GattException 101 carrying the GATT
                // and its status.
                gattManager.retryCount = 0
                gattManager.connectState = 4
                client.registry.removeConnecting(gattManager)
                val status = (msg.obj as GattEvent).status
                val connectCallback = gattManager.connectCallback
                if (connectCallback != null) {
                    val exception = GattException(101, "Gatt Exception Occurred! ")
                    exception.gatt = gattManager.bluetoothGatt
                    exception.gattStatus = status
                    connectCallback.onConnectFail(gattManager.bleDevice, exception)
                }
            }

            2 -> {
                // Disconnect: state becomes 5, and pending what 2 messages are removed so that one
                // disconnect is handled once.
                gattManager.connectState = 5
                gattManager.mainHandler.removeMessages(2)
                val isActive = (msg.obj as GattEvent).isActive
                val connectCallback = gattManager.connectCallback
                if (connectCallback != null) {
                    val device = gattManager.bleDevice
                    // Mode 0 callbacks belong to MainActivity, which is told through both
                    // channels. Any other mode belongs to a BlePenHandler whose owner is the
                    // stream manager.
                    when (connectCallback.mode) {
                        0 -> {
                            val mainActivity: MainActivity = connectCallback.owner as MainActivity
                            mainActivity.messageChannel.send("conn:dis", null)
                            mainActivity.pointChannel.send("conn:dis", null)
                            mainActivity.connected = false
                        }
                        else -> {
                            Log.d("BlePenStreamManager_tag", "onDisConnected: " + device.getMac())
                            val mac = device.getMac()
                            val handler = connectCallback.owner as BlePenHandler
                            // Reconnects only for the remembered MAC and only while rebootConnect
                            // is set. The scan-and-connect (what 4) follows 3000 ms later, and
                            // every extra reconnect raises reconnectCount; the third in a row
                            // gives up and reports the failure instead.
                            if (mac.equals((handler.owner as BlePenStreamManager).bleDeviceMac)) {
                                val s: BlePenStreamManager = handler.owner as BlePenStreamManager
                                if (s.rebootConnect) {
                                    if (++s.reconnectCount > 2) s.connectCallback.onConnectFail(device, null)
                                    else s.handler.sendEmptyMessageDelayed(4, 3000)
                                }
                            }
                        }
                    }
                }
                // The link is removed from the registry under its lock. The GATT is then closed,
                // callbacks are cleared and every pending message on mainHandler is removed, so no
                // timeout or retry for this link fires later.
                val registry = BlePenManager.client.registry
                synchronized(registry) {
                    if (registry.connections.containsKey(gattManager.bleDevice.getKey())) {
                        registry.connections.remove(gattManager.bleDevice.getKey())
                    }
                }
                (owner as BleConnection).refreshDeviceCache()
                (owner as BleConnection).closeGatt()
                synchronized(gattManager) {
                }
                synchronized(gattManager) {
                    // mtuCallback is cleared under the connection's own monitor.
                    gattManager.mtuCallback = null
                }
                (owner as BleConnection).clearCallbacks()
                (owner as BleConnection).mainHandler.removeCallbacksAndMessages(null)
            }

            3 -> {
                // Retry posted by what 1: connects again with the same device and callback.
                gattManager.connect(gattManager.bleDevice, gattManager.connectCallback)
            }

            4 -> {
                // Connected: the retry counter resets and service discovery starts. A missing
                // GATT, or a discoverServices call that returns false, becomes what 5.
                gattManager.retryCount = 0
                val gatt = gattManager.bluetoothGatt
                if (gatt != null) {
                    val success = gatt.discoverServices()
                    if (!success) {
                        val msgServiceException = (owner as BleConnection).mainHandler.obtainMessage()
                        msgServiceException.what = 5
                        (owner as BleConnection).mainHandler.sendMessage(msgServiceException)
                    }
                } else {
                    val msgServiceException = (owner as BleConnection).mainHandler.obtainMessage()
                    msgServiceException.what = 5
                    (owner as BleConnection).mainHandler.sendMessage(msgServiceException)
                }
            }

            5 -> {
                // Discovery failure: the same teardown as a final connect failure, reported as an
                // OtherException.
                gattManager.disconnectGatt()
                gattManager.refreshDeviceCache()
                gattManager.closeGatt()
                gattManager.connectState = 4
                BlePenManager.client.registry.removeConnecting(gattManager)
                if (gattManager.connectCallback != null) {
                    gattManager.connectCallback?.onConnectFail(gattManager.bleDevice,
                        OtherException("GATT discover services exception occurred!"))
                }
            }

            6 -> {
                // Services found: state becomes 3, and the connection moves from the connecting
                // list into the registry's connections map unless the map already holds one for
                // the key.
                gattManager.connectState = 3
                gattManager.activeDisconnect = false
                val client = BlePenManager.client
                client.registry.removeConnecting(gattManager)
                val registry = client.registry
                synchronized(registry) {
                    if (!registry.connections.containsKey(gattManager.bleDevice.getKey())) {
                        registry.connections.put(gattManager.bleDevice.getKey(), gattManager)
                    }
                }
                if (gattManager.connectCallback != null) {
                    val device = gattManager.bleDevice
                    // Requests an MTU of 511 with a 10000 ms timeout (what 97) on the connector's
                    // handler. A pending 97 is removed first, a false return from requestMtu
                    // removes the new one, and the result arrives as what 98. The stream setup
                    // below runs whether or not the request succeeds.
                    val mtuCallback = MtuCallback()
                    val connection = client.registry.getConnection(device)
                    if (connection == null) {
                        Log.d("BlePenManager_tag", "onSetMTUFailure: This device is not connected!")
                    } else {
                        val connector = connection.newConnector()
                        connector.handler.removeMessages(97)
                        mtuCallback.handler = connector.handler
                        synchronized(connection) {
                            connection.mtuCallback = mtuCallback
                        }
                        val handler = connector.handler
                        handler.sendMessageDelayed(handler.obtainMessage(97, mtuCallback), 10000)
                        if (!connector.gatt.requestMtu(511)) {
                            connector.handler.removeMessages(97)
                            Log.d("BlePenManager_tag", "onSetMTUFailure: gatt requestMtu fail")
                        }
                    }

                    // The stream manager singleton is pointed at this device, and its key and MAC
                    // are saved to shared preferences, each put followed by its own commit.
                    val streamManager = BlePenStreamManager.getInstance()
                    val bleDevice = gattManager.bleDevice
                    streamManager.bleDevice = bleDevice
                    val bleDeviceKey: String = bleDevice.getKey()
                    Log.d("BlePenStreamManager_tag", "openPenStream: bleDeviceKey: $bleDeviceKey")
                    val bleDeviceMac: String? = bleDevice.getMac()
                    Prefs.getInstance(client.context)
                    Prefs.editor.putString("bleDeviceKey", bleDeviceKey)
                    Prefs.editor.commit()
                    Prefs.getInstance(client.context)
                    Prefs.editor.putString("bleDeviceMac", bleDeviceMac)
                    Prefs.editor.commit()
                    streamManager.receiving = false
                    streamManager.mPackageNum = -1
                    // Resets the stream state for the new link. packageIndexArray ends up with 32
                    // entries all set to -1, mPackageNum is -1 and all queues are empty.
                    streamManager.concurrentDataQueue = ConcurrentLinkedQueue()
                    streamManager.packageIndexArray = ArrayList(32)
                    for (i in 0..31) {
                        streamManager.packageIndexArray!!.add(i, -1)
                    }
                    // Counters, queues and the hex buffer are reset. writeQueue and responseQueue
                    // become empty LinkedLists, so frames queued before this point are discarded.
                    streamManager.reconnectCount = 0
                    streamManager.writeQueue = null
                    streamManager.responseQueue = null
                    streamManager.pendingPoints = null
                    streamManager.hexBuffer = ""
                    streamManager.writeQueue = LinkedList()
                    streamManager.responseQueue = LinkedList()
                    // New callbacks wrap this manager, and notify setup (what 3 on the stream
                    // handler) follows after 1000 ms.
                    streamManager.writeCallback = WriteCallback(streamManager)
                    streamManager.notifyCallback = NotifyCallback(streamManager)
                    streamManager.handler.sendEmptyMessageDelayed(3, 1000)
                }
            }

            7 -> {
                // Connect timeout: the same teardown as what 5, reported as an OtherException
                // without a message.
                gattManager.disconnectGatt()
                gattManager.refreshDeviceCache()
                gattManager.closeGatt()
                gattManager.connectState = 4
                BlePenManager.client.registry.removeConnecting(gattManager)
                if (gattManager.connectCallback != null) {
                    gattManager.connectCallback?.onConnectFail(gattManager.bleDevice,
                        OtherException())
                    Log.d("_tag", "handleMessage: MSG_CONNECT_OVER_TIME")
                }
            }

            else -> super.handleMessage(msg)
        }
    }

    /**
     * Handles the results and timeouts of GATT operations, posted with the callback as msg.obj and
     * the values in msg.data. 49, 17, 33, 65, 81 and 97 are timeouts. 50, 34, 66, 82 and 98 are
     * results that remove their timeout with removeMessages, and 18 removes its timeout through
     * removeNotifyTimeout.
     */
    private fun handleGattMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            //write gatt message
            49 -> {
                // Write timeout: the callback's onFailure is called, and writeQueue is left
                // unchanged.
                val writeCallback = msg.obj as WriteCallback?
                writeCallback?.onFailure(OtherException())
            }

            50 -> {
                (owner as BleClient).handler.removeMessages(49)
                val writeCallback = msg.obj as WriteCallback?
                val data = msg.data
                // The status and the written bytes arrive in the bundle under write_status and
                // write_value.
                val status = data.getInt("write_status")
                val value = data.getByteArray("write_value")
                writeCallback?.let {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BleLog.e("onWriteSuccess: " + HexUtil.formatHexString(
                            value, true))

                        val manager = writeCallback.manager
                        val writeQueue = manager.writeQueue
                        // The head is removed only if the confirmed bytes, formatted by
                        // formatHexString(value, false), equal it ignoring case. On a mismatch the
                        // head stays in place and is written again below.
                        if (writeQueue != null && writeQueue.size > 0) {
                            val writeBuff = manager.writeQueue.getFirst() as String
                            if (HexUtil.formatHexString(value, false)!!
                                    .equals(writeBuff, ignoreCase = true)
                            ) {
                                manager.writeQueue.remove()
                            }
                        }
                        // Whatever is now at the head is sent after 1 ms through what 2, which
                        // keeps a single write in flight.
                        if (manager.writeQueue!!.size > 0) {
                            val buff = (manager.writeQueue.getFirst() as String)
                            val msg = android.os.Message.obtain()
                            msg.what = 2
                            msg.obj = buff
                            manager.handler.sendMessageDelayed(msg, 1)
                        }

                    } else {
                        // A failed status is reported as a StatusException, and the head stays in
                        // writeQueue.
                        writeCallback.onFailure(StatusException(status))
                    }
                }
            }
            //notify gatt message
            17 -> {
                // Notify timeout armed by what 3 of the stream branch.
                val notifyCallback = msg.obj as NotifyCallback?
                notifyCallback?.onFailure(OtherException())
            }

            18 -> {
                (owner as BleClient).removeNotifyTimeout()
                val notifyCallback = msg.obj as NotifyCallback?
                val data = msg.data
                val status = data.getInt("notify_status")
                if (notifyCallback != null) {
                    // Notify is on, so the session flags reset and the first command "0208002B" is
                    // queued through what 6 after 10 ms. Its reply, 136 (8 plus 0x80), goes to
                    // handlePenInfoData.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        val manager = notifyCallback.manager
                        BleLog.e("bleNotifyCallback onNotifySuccess reBootConnect：" + manager.rebootConnect)
                        manager.notifyEnabled = true
                        manager.readCount = 0
                        manager.reading = false
                        manager.notifyReady = true
                        val msg1 = android.os.Message.obtain()
                        msg1.what = 6
                        msg1.obj = "0208002B"
                        val handler = manager.handler
                        if (handler != null) {
                            handler.sendMessageDelayed(msg1, 10)
                        }
                        manager.stopTimer()
                        // The keep-alive timer replaces any earlier one: it runs once at once and
                        // then every 7200000 ms, i.e. 2 hours.
                        manager.timer = Timer()
                        val keepAliveTask = KeepAliveTask(0, notifyCallback)
                        manager.timer!!.schedule(
                            keepAliveTask,
                            0L,
                            7200000L
                        )
                        val connectCallback = manager.connectCallback
                        val device = manager.bleDevice
                        // connectCallback.owner is cast to MainActivity, so a callback owned by
                        // anything else makes this throw. The activity is told on both channels
                        // that the link is ready.
                        val mainActivity = connectCallback.owner as MainActivity
                        mainActivity.selectedDevice = device
                        BlePenStreamManager.getInstance().onConnected()
                        mainActivity.messageChannel.send("conn:success", null)
                        mainActivity.pointChannel.send("conn:success", null)
                        mainActivity.connected = true
                    } else {
                        notifyCallback.onFailure(StatusException(status))
                    }
                }
            }

            19 -> {
                val notifyCallback = msg.obj as NotifyCallback?
                val data = msg.data
                // Incoming notification bytes. As used here, byte 1 is the command, byte 2 a
                // length where checked, byte 3 a result code, and the last byte the checksum.
                val value = data.getByteArray("notify_value")

                if (notifyCallback != null) {
                    val manager = notifyCallback.manager
                    // The whole frame is handled under the manager's monitor.
                    synchronized(manager) {
                        if (value != null && value.size >= 2) {
                            // the last byte carries the CRC of the bytes before it
                            val crc = Checksum().compute(value, value.size - 1)
                            val srcCrc = value[value.size - 1].toInt() and 0xff
                            // The checksum covers every byte except the last, and compute returns
                            // a Long, so the byte is widened for the comparison. A mismatch drops
                            // the frame without touching the queues.
                            if (srcCrc.toLong() != crc) {
                                BleLog.e("ignore handleBLEData: crc-->" + crc + "         srcCrc-->" + srcCrc)
                            } else {
                                // command is the unsigned value of byte 1, so 0x9F reads as 159
                                // rather than a negative number.
                                val command = value[1].toInt() and 0xff
                                val responseQueue = manager.responseQueue
                                if (responseQueue != null && responseQueue.size > 0) {
                                    // lastCommand is the head request, and it keeps this value for
                                    // the dispatch below even when the reply does not match.
                                    manager.lastCommand = manager.responseQueue.getFirst() as String
                                    // a reply carries the command code plus 0x80
                                    if (command - 128 == Integer.parseInt(manager.lastCommand.substring(2, 4), 16)) {
                                        // Matched: the 2000 ms what 0 timeout is removed, the head
                                        // is dropped, and the next waiting frame is sent after 1
                                        // ms through what 7.
                                        manager.responseReceived = true
                                        manager.handler.removeMessages(0)
                                        manager.responseQueue.remove()
                                        val nextQueue = manager.responseQueue
                                        if (nextQueue != null && nextQueue.size > 0) {
                                            val first = manager.responseQueue.getFirst() as String
                                            val msg1 = android.os.Message.obtain()
                                            msg1.what = 7
                                            msg1.obj = first
                                            manager.handler.sendMessageDelayed(msg1, 1)
                                        }
                                    } else {
                                        // A frame that does not match leaves the head waiting for
                                        // its own reply, and it is still dispatched below.
                                        manager.responseReceived = false
                                    }
                                }
                                // Every frame with a valid checksum is dispatched, whether or not
                                // it answered the head request.
                                when (command) {
                                    128 -> manager.handleActiveReport(value)
                                    136 -> manager.handlePenInfoData(value)
                                    159 -> manager.handleCoordDataV2(value)
                                    // 194 is the reply to 0x42 (0x42 plus 0x80), so the pending
                                    // 0242 resend (what 8) is cancelled. A frame shorter than 5
                                    // bytes is logged.
                                    194 -> synchronized(manager) {
                                        manager.handler.removeMessages(8)
                                        if (value.size >= 5) {
                                            return
                                        }
                                        BleLog.e("ignore handlePenExpert payloadDataLength<5")
                                    }
                                    223 -> manager.handleCoordDataV2(value)
                                    130 -> {
                                        // In a 130 frame, fewer than 5 bytes ends the link without
                                        // reconnecting. Result code 6 returns, 15 also disconnects
                                        // with rebootConnect cleared, and any other code falls
                                        // through with no effect.
                                        if (value.size < 5) {
                                            BleLog.e("ignore handlePenWriteResult payloadDataLength<5")
                                            manager.rebootConnect = false
                                            manager.disconnect(manager.bleDevice)
                                            return
                                        }
                                        val resultCode = value[3].toInt() and 0xff
                                        if (resultCode == 6) {
                                            return
                                        }
                                        if (resultCode == 15) {
                                            manager.rebootConnect = false
                                            manager.disconnect(manager.bleDevice)
                                            return
                                        }
                                    }
                                    131 -> {
                                        // A complete 131 frame always disconnects without
                                        // reconnecting, and logs one of two messages depending on
                                        // whether the result code is 6.
                                        if (value.size >= 5) {
                                            val resultCode = value[3].toInt() and 0xff
                                            manager.rebootConnect = false
                                            manager.disconnect(manager.bleDevice)
                                            if (resultCode == 6) {
                                                BleLog.e("OTA\u5347\u7ea7\u6210\u529f")
                                                return
                                            }
                                            BleLog.e("OTA\u5347\u7ea7\u5931\u8d25")
                                            return
                                        }
                                        BleLog.e("ignore handlePenReStart payloadDataLength<5")
                                    }
                                    143 -> manager.handlePenIap(value)
                                    144 -> {
                                        // 144 answers 0x10 (0x10 plus 0x80). Pen mode 4 is set
                                        // only when the head request was "021000D4".
                                        if (manager.lastCommand.equals("021000D4", ignoreCase = true)) {
                                            manager.penMode = 4
                                            manager.listener!!.logPenMode("\u60ac\u6d6e\u6a21\u5f0f")
                                            manager.storedCount = 0
                                            manager.readCount = 0
                                        }
                                    }
                                    145 -> manager.loadBleSettings(value)
                                    // 146 answers 0x12, and the mode follows the full request
                                    // text: ending 0018 gives 0, 011F gives 1, 0216 gives 2 and
                                    // 0311 gives 3. Modes 1 and 2 set storedCount to totalCount, 0
                                    // and 3 set it to 0, and any other request leaves the mode
                                    // unchanged.
                                    146 -> {
                                        Log.d("BlePenStreamManager_tag", "handleBLEData: 92:" + manager.lastCommand)
                                        val lastCommand = manager.lastCommand
                                        if (lastCommand != null) {
                                            val resultCode = value[3]
                                            manager.readCount = 0
                                            if (lastCommand.equals("0212010018", ignoreCase = true)) {
                                                manager.listener!!.logPenMode("\u5b58\u50a8\u6a21\u5f0f\uff08\u505c\u6b62\u63a5\u6536\u5750\u6807\uff09")
                                                manager.penMode = 0
                                                manager.storedCount = 0
                                            } else if (manager.lastCommand.equals("021201011F", ignoreCase = true)) {
                                                manager.penMode = 1
                                                manager.listener!!.logPenMode("\u8f93\u51fa\u6a21\u5f0f\uff08\u5f00\u59cb\u63a5\u6536\u5750\u6807\uff09")
                                                manager.storedCount = manager.totalCount
                                            } else if (manager.lastCommand.equals("0212010216", ignoreCase = true)) {
                                                manager.penMode = 2
                                                manager.listener!!.logPenMode("\u53ea\u8bfb\u53d6\u5b58\u50a8\u6a21\u5f0f")
                                                manager.storedCount = manager.totalCount
                                            } else if (manager.lastCommand.equals("0212010311", ignoreCase = true)) {
                                                manager.penMode = 3
                                                manager.listener!!.logPenMode("\u53ea\u8bfb\u53d6\u5b9e\u65f6\u6a21\u5f0f")
                                                manager.storedCount = 0
                                            }
                                        }
                                        // After any 146, the reading state and packet tracking
                                        // reset as on a new link: 32 slots at -1 and mPackageNum
                                        // at -1. rebootConnect is cleared as well.
                                        manager.reading = false
                                        manager.readCount = 0
                                        manager.receiving = false
                                        manager.mPackageNum = -1
                                        manager.rebootConnect = false
                                        manager.concurrentDataQueue = ConcurrentLinkedQueue()
                                        manager.packageIndexArray = ArrayList(32)
                                        for (i in 0..31) {
                                            manager.packageIndexArray!!.add(i, -1)
                                        }
                                    }
                                    148 -> manager.handleDeleteMemoryResult(value)
                                    149 -> manager.handleAppLocation(value)
                                    150 -> {
                                        // value[2] is read as the payload length, and the frame
                                        // must hold it plus 4 bytes, so value[2] = 1 needs at
                                        // least 5. A byte 3 of 0 logs one message, and any other
                                        // value logs the other.
                                        if (value.size < value[2] + 4) {
                                            BleLog.e("ignore handSetPenRTCResult payloadDataLength<payloadLength+4")
                                        } else if ((value[3].toInt() and 0xff) == 0) {
                                            BleLog.e("handSetPenRTCResult: \u8bbe\u7f6e\u65f6\u95f4\u6210\u529f")
                                        } else {
                                            BleLog.e("handSetPenRTCResult: \u8bbe\u7f6e\u65f6\u95f4\u5931\u8d25")
                                        }
                                    }
                                    151 -> {
                                        // Uses the same length rule as 150, and a complete frame
                                        // resets storedCount, readCount and reading.
                                        if (value.size < value[2] + 4) {
                                            BleLog.e("ignore handDelectMemoryResult payloadDataLength<payloadLength+4")
                                        } else {
                                            manager.storedCount = 0
                                            manager.readCount = 0
                                            manager.reading = false
                                        }
                                    }
                                    152 -> manager.handlePenRtc(value)
                                    153 -> {
                                        Log.d("BlePenStreamManager_tag",
                                            "handleBLEData: \u4fee\u6539\u540d\u5b57\u6210\u529f\u8bf7\u91cd\u542f\u7b14")
                                    }
                                    154 -> {
                                        // Frames under 5 bytes are logged as ignored, and longer
                                        // ones log the result code from byte 3.
                                        if (value.size < 5) {
                                            BleLog.e("ignore handPenOfftimeData payDataLength<6")
                                        } else {
                                            BleLog.e("handSetPenOfftimeData: resultCode" + (value[3].toInt() and 0xff))
                                        }
                                    }
                                    155 -> {
                                        if (value.size < 6) {
                                            BleLog.e("ignore handGetPenOfftimeData payDataLength<6")
                                        } else {
                                            // The off time is a little-endian 16-bit value from
                                            // bytes 3 and 4. For example, 0x2C and 0x01 give 44 +
                                            // 256 = 300, which is passed to the listener as event
                                            // 2.
                                            val offTime = ((value[3].toInt() and 0xff)
                                                    + ((value[4].toInt() and 0xff) shl 8)).toLong()
                                            Log.d("BlePenStreamManager_tag", "handGetPenOfftimeData: " + offTime)
                                            val listener = manager.listener
                                            if (listener != null) {
                                                listener.onPenTimeEvent(2, offTime)
                                            }
                                        }
                                    }
                                    156 -> manager.handlePasswordData(value)
                                    else -> {}
                                }
                            }
                        } else {
                            BleLog.e("ignore handleBLEData penData.length < 2")
                        }
                    }
                }
            }

            // no callbacks of the following kinds are ever registered
            33 -> {
                if (msg.obj != null) {
                    throw ClassCastException()
                }
            }

            34 -> {
                (owner as BleClient).handler.removeMessages(33)
                if (msg.obj != null) {
                    throw ClassCastException()
                }
                msg.data.getInt("indicate_status")
            }

            35 -> {
                if (msg.obj != null) {
                    throw ClassCastException()
                }
                msg.data.getByteArray("indicate_value")
            }

            65 -> {
                if (msg.obj != null) {
                    throw ClassCastException()
                }
            }

            // The read result removes its pending timeout (65), and the status and value read
            // below are discarded.
            66 -> {
                (owner as BleClient).handler.removeMessages(65)
                if (msg.obj != null) {
                    throw ClassCastException()
                }
                val data = msg.data
                data.getInt("read_status")
                data.getByteArray("read_value")
            }

            81 -> {
                if (msg.obj != null) {
                    throw ClassCastException()
                }
            }

            // The RSSI result removes its pending timeout (81), and the status and value read
            // below are discarded.
            82 -> {
                (owner as BleClient).handler.removeMessages(81)
                if (msg.obj != null) {
                    throw ClassCastException()
                }
                val data = msg.data
                data.getInt("rssi_status")
                data.getInt("rssi_value")
            }

            97 -> {
                // MTU timeout: only a log line is written, and nothing else changes.
                if (msg.obj as MtuCallback? != null) {
                    Log.d("BlePenManager_tag", "onSetMTUFailure: Timeout Exception Occurred!")
                }
            }

            98 -> {
                (owner as BleClient).handler.removeMessages(97)
                val mtuCallback = msg.obj as MtuCallback?
                val data = msg.data
                val status = data.getInt("mtu_status")
                data.getInt("mtu_value")
                // A non-zero status is logged as a failure. The reported MTU value is read but
                // does not affect anything here.
                if (mtuCallback != null && status != 0) {
                    Log.d("BlePenManager_tag", "onSetMTUFailure: Gatt Exception Occurred! ")
                }
            }

            else -> {}
        }
    }
}
