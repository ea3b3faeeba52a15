/*
 * Connects the app to BLE pen devices over named channels. configureChannels registers two message
 * channels and two method channels and creates the GATT and stream callbacks, so it must run
 * before any scan or connect request. checkBluetoothAndScan answers its MethodResult with string
 * codes. When runtime permissions are missing, it parks that result in pendingScan, and
 * onRequestPermissionsResult replies to it once the user has chosen. connectDevice looks up a MAC
 * in devices and posts a DeviceTask on the stream manager's handler.
 */
package com.galrovo.homework

import app.channel.BinaryMessenger
import app.channel.MessageChannel
import app.channel.MethodChannel
import app.channel.MethodResult

import app.ble.callback.BleGattCallback
import app.ble.callback.BleScanCallback
import app.ble.callback.MethodHandler

import app.ble.core.BlePenStreamManager
import app.ble.core.Bluetooth
import app.ble.core.DeviceTask

import device.BleDevice

import app.ble.stream.DeviceBridge

import app.plugin.PluginActivity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.NonNull
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Locale

class MainActivity : PluginActivity() {
    /**
     * This is reset and reassigned by each connectDevice call, and onDestroy disconnects it when
     * connected is true.
     */
    var selectedDevice: BleDevice? = null
    private var activity: MainActivity? = null
    /**
     * onDestroy reads this flag to decide whether selectedDevice needs a disconnect.
     */
    var connected = false;
    /**
     * These are assigned in configureChannels; any use before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var messageChannel: MessageChannel
    lateinit var pointChannel: MessageChannel

    /**
     * This is created in configureChannels, and connectDevice throws while it is still null.
     */
    private var penStreamCallback: DeviceBridge? = null

    /**
     * This is also created in configureChannels and is passed into every DeviceTask.
     */
    private var gattCallback: BleGattCallback? = null
    val logTag = "MainActivity_tag"
    private val mianpChannelName = "com.yucaicloudschool/mianp"
    private val mainmChannelName = "com.yucaicloudschool/mainm"

    private val messageChannelName = "com.yucaicloudschool/message"
    private val methodChannelName = "com.yucaicloudschool/method"
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * Request codes tell results apart in onActivityResult and onRequestPermissionsResult, so each
     * must be distinct from the others.
     */
    private val REQUEST_ENABLE_BT = 4



    private val REQUEST_LOCATION_PERMISSION = 2
    private val REQUEST_BLUETOOTH_SCAN_PERMISSION = 3

    /**
     * connectDevice searches this list in order, so the first entry with a matching MAC wins.
     */
    val devices = ArrayList<BleDevice>()
    // A startScan call waiting on a permission request; answered once the user has chosen.
    private var pendingScan: MethodResult? = null
    // 连接设备
    fun connectDevice(@NonNull result: MethodResult, mac: Any?) {

        // Resetting first means a MAC with no match leaves selectedDevice null rather than the
        // previous device.
        selectedDevice = null
        for (device in devices) {
            // The cast runs only while devices is non-empty; then a null or non-String mac throws
            // instead of matching nothing.
            if (device.mac == mac as String)
            {
                selectedDevice = device
                break
            }
        }
        val mBlePenClient = BlePenStreamManager.getInstance()

        // The properties are copied into locals because Kotlin cannot smart-cast mutable
        // properties after a null check.
        val device = selectedDevice
        val bleGattCallback = gattCallback
        val penCallback = penStreamCallback
        // With no match, the manager's bleDevice is left untouched, yet the null device still goes
        // into the DeviceTask below.
        if (device != null) {
            mBlePenClient.bleDevice = device
        }

        // The listener is set before the task is posted, so it is in place when the task runs. If
        // a throw happens here, result never gets a reply.
        penCallback?.let {
            mBlePenClient.listener = it
        } ?: run {
            throw IllegalArgumentException("BlePenStreamCallback can not be Null!")
        }

        bleGattCallback?.let {
            val task = DeviceTask(mBlePenClient, it, device)
            // The task runs 40 ms later on the manager's handler, so "1" only means the connect
            // was queued, not that it succeeded.
            mBlePenClient.handler.postDelayed(task, 40)
        } ?: run {
            throw IllegalArgumentException("BleGattCallback can not be Null!")
        }

        result.success("1")
    }

    private fun startScan() {
        // Each scan gets a fresh callback object.
        val scanCallback = BleScanCallback(0, this)
        // 先获取管理器实例，再开始扫描
        BlePenStreamManager.getInstance()
        Bluetooth.scan(scanCallback)
    }
    // 检查蓝牙和权限并开始扫描

    @Suppress("DEPRECATION")
    fun checkBluetoothAndScan(@NonNull result: MethodResult) {
        // 检查蓝牙是否可用
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // Replies: "0" no adapter, "2" enable request shown, "1" scan started. With permissions
        // missing, the reply waits for the user's choice: "1" once granted, "0" when refused.
        if (bluetoothAdapter == null) {
            result.success("0")
            return
        }

        // With Bluetooth off, only the enable dialog is shown; permissions are not checked and no
        // scan starts, so the caller must ask again later.
        if (!bluetoothAdapter.isEnabled) {
            // 请求打开蓝牙
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            // "2" is sent at once, before the user answers the dialog.
            result.success( "2")
        }else {
            // 蓝牙已开启，检查权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12及以上
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    // The scan is started before "1" is sent back.
                    startScan()
                    result.success( "1")
                } else {
                    // Android returns true here only after an earlier denial, so a first-time
                    // request shows no toast.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
                        messageChannel.send("toast:自Android 12开始需要打开BLUETOOTH_SCAN才可以搜索到Ble设备", null)
                    }
                    // The result is parked before the request so the permission callback can
                    // answer it; a second call made before that answer overwrites it.
                    pendingScan = result
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                        REQUEST_BLUETOOTH_SCAN_PERMISSION
                    )
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android 9.0及以上需要精确位置权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startScan()
                    result.success( "1")
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        messageChannel.send("toast:自Android 9.0开始需要打开精准位置权限才可以搜索到Ble设备", null)
                    }
                    pendingScan = result
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_LOCATION_PERMISSION
                    )
                }
            } else {
                // Android 9.0以下
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startScan()
                    result.success( "1")
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        messageChannel.send("toast:自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", null)
                    }
                    pendingScan = result
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_LOCATION_PERMISSION
                    )
                }
            }
        }
    }
    // Registers the channels and callbacks, and hands the app context to the BLE layer.
    override fun configureChannels(messenger: BinaryMessenger) {
        Bluetooth.state.init(this)
        messageChannel = MessageChannel(messenger, messageChannelName)
        pointChannel = MessageChannel(messenger, mianpChannelName)
        // Both method channels use the same MethodHandler type, told apart only by its second
        // argument.
        MethodChannel(messenger, methodChannelName).setMethodCallHandler(MethodHandler(this, 0))
        MethodChannel(messenger, mainmChannelName).setMethodCallHandler(MethodHandler(this, 1))
        // connectDevice throws until these two callbacks exist.
        gattCallback = BleGattCallback(0, this)
        penStreamCallback = DeviceBridge(0, this)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a refusal gets feedback; on RESULT_OK nothing scans, so the caller must start the
        // scan again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) {

            messageChannel.send("toast:拒绝蓝牙权限",  null)
        }
    }
    override fun onDestroy() {
        // 断开连接
        selectedDevice?.let {
            if (connected) {
                // The disconnect runs before super.onDestroy while the activity is still valid,
                // and only when both a device is selected and connected is true.
                val mBlePenClient = BlePenStreamManager.getInstance()
                mBlePenClient.disconnect(it)
            }
        }
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {

            REQUEST_BLUETOOTH_SCAN_PERMISSION -> {

                // Only grantResults[0] is read, which for the Android 12 request is
                // BLUETOOTH_SCAN, the first permission asked. An empty array counts as a refusal.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startScan()
                    // The safe call skips the reply when no startScan call is waiting.
                    pendingScan?.success("1")
                } else {
                    pendingScan?.success("0")
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
                        messageChannel.send("toast:自Android 12开始需要蓝牙扫描权限才可以搜索到Ble设备", null)
                    }
                }
            }
            REQUEST_LOCATION_PERMISSION -> {
                // The fine and coarse location requests share this code, so both are answered by
                // the same branch.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startScan()
                    pendingScan?.success("1")
                } else {
                    pendingScan?.success("0")
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        messageChannel.send("toast:自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", null)
                    }
                }
            }
        }
        // Clearing this after every request code ensures each parked result gets at most one
        // reply.
        pendingScan = null
    }


}
