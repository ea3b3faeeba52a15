/*
 * Decodes framed byte payloads from a Bluetooth pen and turns them into state updates and
 * DeviceBridge callbacks, and builds outgoing hex command strings that it posts to a handler on
 * the main looper. Most frames share one layout: byte 2 holds the payload length, byte 3 a
 * sub-command or sequence byte, and most handlers drop frames shorter than that length plus 4.
 * Coordinate frames go through handleCoordDataV2, which tracks a 5-bit sequence number, queues
 * out-of-order frames and acknowledges with sendPacketAck before parseCoordPayload emits PenPoint
 * objects. The info, RTC, IAP and report handlers fill fields such as penModel, softVersion and
 * penSyncNum, which requestPenInfo and handlePenInfoData read later. listener, timeFormat,
 * packageIndexArray and concurrentDataQueue are dereferenced with !!, so they must be set before
 * frames arrive.
 */
package app.ble.core

import android.content.Context
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log

import log.BleLog
import hex.HexUtil

import app.ble.stream.DeviceBridge
import ble.pen.stream.BlePenHandler
import checksum.Checksum
import layout.SharedPrefsUtil
import device.BleDevice
import model.PenPoint
import session.PenSession
import task.PenRunnable
import text.TextFormat

import com.galrovo.homework.MainActivity

import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Timer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Holds all per-connection decoding state in its fields; the companion keeps one shared instance
 * that every caller reaches through getInstance.
 */
class BlePenStreamManager : BlePenStreamState() {

    /**
     * Outgoing commands are posted here as Messages whose obj is a hex string and whose what code
     * picks the action; the action for each code is defined by BlePenHandler.
     */
    @JvmField val handler = BlePenHandler(
        this,
        Looper.getMainLooper(),
        0x1
    )

    /**
     * Rejects a null device at once, before anything is queued, so the caller sees the error on
     * its own thread.
     */
    fun disconnectDevice(device: BleDevice?) {
        if (device == null) throw IllegalArgumentException("bleDevice can not be Null!")
        // A zero delay still defers the PenRunnable to a later turn of the main looper rather than
        // running it inline.
        handler.postDelayed(PenRunnable(0x4, device), 0)
    }


    /**
     * Queues up to three commands, each 10 ms later; the first two go out only while penSyncNum or
     * penModel is still null or empty and the pen is not in bootMode, so once both are known a
     * repeated call sends only the last one.
     */
    fun requestPenInfo() { //获取设备信息
        if (TextUtils.isEmpty(penSyncNum) && !bootMode) {
            handler?.sendMessageDelayed(
                Message.obtain().apply {
                    what = 0x6
                    obj = "02140080"
                },
                10
            )
        }
        if (TextUtils.isEmpty(penModel) && !bootMode) {
            // Set before the model request so that handlePenIap's 0x81 branch can also write the
            // returned name through statusListener's delegate.
            statusListener = DeviceBridge(0x7, this);
            handler?.sendMessageDelayed(
                Message.obtain().apply {
                    what = 0x6
                    obj = "020F01012C"
                },
                10
            )
        }
        handler?.sendMessageDelayed(
            Message.obtain().apply {
                what = 0x6
                obj = "0218007C"
            },
            10
        )
    }


    /**
     * The length check reads byte 2 as unsigned, so a declared length of 10 needs at least 14
     * bytes.
     */
    fun handlePenRtc(payLoadData: ByteArray) {
        if (payLoadData.size < ((payLoadData[2].toInt() and 0xFF) + 4)) {
            BleLog.e("ignore handGetPenRTC payloadDataLength<payloadLength+4")
            return
        }
        // 笔内时间为自 2018-01-01 起的秒数（小端）
        val penTimeMS = (
            (payLoadData[3].toInt() and 0xFF).toLong() +
            ((payLoadData[4].toInt() and 0xFF).toLong() shl 8) +
            ((payLoadData[5].toInt() and 0xFF).toLong() shl 16) +
            ((payLoadData[6].toInt() and 0xFF).toLong() shl 24)
        ) * 1000
        try {
            // Parsing the fixed base string with timeFormat gives its epoch milliseconds in the
            // default time zone; the pen's offset is added to that. Example: bytes 3..6 = 10 00 00
            // 00 give 16 seconds, so 16000 ms past the base.
            val penTime = timeFormat!!.parse("2018-01-01 00:00:00 000").time + penTimeMS
            listener!!.onPenTimeEvent(1, penTime)
            BleLog.e("handleCoordDataV1: get formatTime" + timeFormat!!.format(Date(penTime)))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    /**
     * Dispatches on the sub-command in byte 3; payloadlength counts bytes from offset 3 onward,
     * which is why the data copies below start at 4 or 5 and take length-1 or length-2 bytes.
     */
    fun handlePasswordData(payLoadData: ByteArray) {
        if (payLoadData.size < 4 || payLoadData.size < (payLoadData[2].toInt() and 0xFF) + 4) {
            BleLog.e("ignore handPasswordData payloadDataLength<payloadLength+4")
            return
        }
        val payloadlength: Int = payLoadData[2].toInt() and 0xFF
        when (payLoadData[3].toInt() and 0xFF) {
            0x05 -> {
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[4]
                throw NullPointerException()
            }
            0x0C -> {
                Log.d("BlePenStreamManager_tag", "handPasswordData: $payloadlength")
                // coerceAtLeast keeps the array size from going negative when the declared length
                // is 0; then nothing is copied.
                val subBytes = ByteArray((payloadlength - 1).coerceAtLeast(0))
                for (i in 4 until payloadlength + 3) {
                    @Suppress("UNUSED_EXPRESSION")
                    payLoadData[i]
                }
                System.arraycopy(payLoadData, 4, subBytes, 0, subBytes.size)
                HexUtil.formatHexString(subBytes, false)
            }
            0x0A -> {
                when (payLoadData[4].toInt() and 0xFF) {
                    0 -> throw NullPointerException()
                    1 -> throw NullPointerException()
                    else ->{}
                }

            }
            0x12 -> {
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[4]
                throw NullPointerException()
            }
            0x08 -> {
                when (payLoadData[4].toInt() and 0xFF) {
                    0 -> {
                        // Subcase 0 copies the 8 bytes that follow the status byte at offset 4.
                        val acm = ByteArray(8)
                        System.arraycopy(payLoadData, 5, acm, 0, acm.size)
                        val formatHexString = HexUtil.formatHexString(acm, false)
                        Log.d("BlePenStreamManager_tag", "handPasswordData: formatHexString:$formatHexString")
                        HexUtil.hexStringToBytes(formatHexString)
                        throw NullPointerException()
                    }
                    1 -> {
                        when (payLoadData[5].toInt() and 0xFF) {
                            0 -> throw NullPointerException()
                            1 -> throw NullPointerException()
                        }
                    }

                }
            }
            0x07 -> {
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[4]
                throw NullPointerException()
            }

            0x09 -> {
                when (payLoadData[4].toInt() and 0xFF) {
                    0 -> throw NullPointerException()
                    1 -> throw NullPointerException()
                    else ->{}
                }

            }
            0x11 -> {
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[4]
                throw NullPointerException()
            }
            0x21 -> {
                when (payLoadData[4].toInt() and 0xFF) {
                    0 -> {
                        // Byte 3 (sub-command) and byte 4 (status) both count toward
                        // payloadlength, so length-2 bytes remain from offset 5.
                        val paramBytes = ByteArray((payloadlength - 2).coerceAtLeast(0))
                        System.arraycopy(payLoadData, 5, paramBytes, 0, paramBytes.size)
                        Log.d(
                            "BlePenStreamManager_tag",
                            "handPasswordData: " + HexUtil.formatHexString(paramBytes, false)
                        )
                        // 按 (键, 值) 两字节一组解析
                        val params = LinkedHashMap<Int, Int>()
                        var i2 = 0
                        // Reads (key, value) byte pairs; an odd trailing byte is dropped by the i2
                        // + 1 check, and a repeated key overwrites its value while keeping its
                        // first position. Example: 01 05 02 0A gives {1=5, 2=10}.
                        while (i2 + 1 < paramBytes.size) {
                            params[paramBytes[i2].toInt() and 0xFF] = paramBytes[i2 + 1].toInt() and 0xFF
                            i2 += 2
                        }
                    }

                    1 -> {
                        @Suppress("UNUSED_EXPRESSION")
                        payLoadData[5]
                    }
                    2 -> {
                        @Suppress("UNUSED_EXPRESSION")
                        payLoadData[5]
                    }
                    else -> {}
                }
            }
            0x18 -> {
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[4]
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[5]
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[6]
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[7]
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[8]
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[9]
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[10]
                @Suppress("UNUSED_EXPRESSION")
                payLoadData[11]
            }
            0x20 -> {
                when (payLoadData[4].toInt() and 0xFF) {
                    0 -> {
                        // Same split as the 0x21 branch: the bytes after the status byte are
                        // decoded as UTF-8 into a local string.
                        val copyBytesVersion = ByteArray((payloadlength - 2).coerceAtLeast(0))
                        System.arraycopy(payLoadData, 5, copyBytesVersion, 0, copyBytesVersion.size)
                        Log.d(
                            "BlePenStreamManager_tag",
                            "handPasswordData default 0x16 name: " + HexUtil.formatHexString(copyBytesVersion, false)
                        )

                        try {
                            var sVersion: String? = null
                            sVersion = String(copyBytesVersion, charset("utf-8"))

                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        }

                    }
                    1 -> {
                        @Suppress("UNUSED_EXPRESSION")
                        payLoadData[5]
                    }
                    else -> {}
                }
            }
            // Maps the mode byte to a log text for the listener; values outside 0..4 produce no
            // call.
            0x13 -> when (payLoadData[4].toInt() and 0xFF) {
                0 -> listener!!.logPenMode("存储模式（停止接收坐标）")
                1 -> listener!!.logPenMode("输出模式（开始接收坐标）")
                2 -> listener!!.logPenMode("只读取存储模式")
                3 -> listener!!.logPenMode("只读取实时模式")
                4 -> listener!!.logPenMode("悬浮模式")
            }
            0x22 -> {
                // t1..t4 are read from bytes 7..10 and not used; the offline index entries start
                // at offset 11.
                val t1 = payLoadData[7].toInt() and 0xFF
                val t2 = payLoadData[8].toInt() and 0xFF
                val t3 = payLoadData[9].toInt() and 0xFF
                val t4 = payLoadData[10].toInt() and 0xFF
                // Created once and kept across frames, so entries from several 0x22 frames collect
                // in one map, and a repeated time replaces the older size.
                if (null == offLineData) offLineData = LinkedHashMap<Long, Long>()
                var i = 11
                // Each entry is 8 bytes: a 4-byte little-endian time and a 4-byte little-endian
                // size. The count rounds down: a payloadlength of 24 gives 2 entries, at offsets
                // 11 and 19.
                repeat((payloadlength - 8) / 8) {
                    // 时间（秒，有符号 int）加上 2018-01-01 的时间戳，对应数据长度
                    val time = ((payLoadData[i].toInt() and 0xFF) +
                            ((payLoadData[i + 1].toInt() and 0xFF) shl 8) +
                            ((payLoadData[i + 2].toInt() and 0xFF) shl 16) +
                            ((payLoadData[i + 3].toInt() and 0xFF) shl 24)).toLong() + 1514736000L
                    // The sum is built as an Int before widening, so a top byte of 0x80 or more
                    // gives a negative value, as the time comment's "signed" describes.
                    val size = ((payLoadData[i + 4].toInt() and 0xFF) +
                            ((payLoadData[i + 5].toInt() and 0xFF) shl 8) +
                            ((payLoadData[i + 6].toInt() and 0xFF) shl 16) +
                            ((payLoadData[i + 7].toInt() and 0xFF) shl 24)).toLong()
                    i += 8
                    offLineData!![time] = size
                }
            }

        }
    }

    /**
     * Synchronized on this instance, together with handleActiveReport and the coordinate methods,
     * so field updates from these handlers do not interleave.
     */
    @Synchronized
    fun handlePenInfoData(payLoadData: ByteArray) {
        if (payLoadData.size < ((payLoadData[2].toInt() and 0xFF) + 4)) {
            BleLog.e("ignore handleActiveReport payloadDataLength<payloadLength+4")
            return
        }
        var i = 0
        // The start offset depends on the raw length byte: 0xC starts the data at 5, 0xA at 3, and
        // any other length leaves it at 0.
        when (payLoadData[2].toInt()) {
            0xC -> {
                i = 5
            }
            0xA -> {
                i = 3
            }
        }
        BleLog.e("handPenInfoData: ${HexUtil.formatHexString(payLoadData, true)}")
        // Battery values above 100 are reported as 0.
        var batteryNum = payLoadData[i++].toInt() and 0xff
        if (batteryNum > 100 || batteryNum < 0) {
            batteryNum = 0
        }
        var memoryNum = (payLoadData[i++]).toInt() and 0xff
        // Four little-endian bytes; a top byte of 0x80 or more makes the stored length negative.
        offLineDataLength = (payLoadData[i++].toInt() and 0xff) +
                ((payLoadData[i++].toInt() and 0xff) shl 8) +
                ((payLoadData[i++].toInt() and 0xff) shl 16) +
                ((payLoadData[i++].toInt() and 0xff) shl 24)
        // The low nibble is the patch number and the high nibble the minor number; the next byte
        // is the major. Example: data1 = 2 and data = 0x86 give "2.8.6" and sVersion 286, exactly
        // the threshold below.
        val data = payLoadData[i++].toInt()
        val low = data and 0xF
        val send = (data and 0xF0) shr 4
        val data1 = payLoadData[i++].toInt() and 0xff
        val data3 = payLoadData[i++].toInt()
        val data2 = data3 and 0xF
        softVersion = "$data1.$send.$low"
        val sVersion = data1 * 100 + send * 10 + low
        val y = (data3 and 0xF0) shr 4
        // The hardware version uses the byte after data3 as major, then the high and low nibbles
        // of data3.
        val versionHW = payLoadData[i++].toInt().and(0xff).toString() + "." + y + "." + data2
        hardVersion = versionHW
        // In bootMode memory and offline length are reported as -1 and the software version gets a
        // "boot-" prefix.
        if (bootMode) {
            memoryNum = -1
            offLineDataLength = -1
            softVersion = "boot-$softVersion"
        } else {
            // Runs only when an info request is pending and the model name, which handlePenIap
            // sets, contains "TD-603"; the status code then depends on the numeric version.
            if (pendingInfoRequest && penModel.contains("TD-603")) {
                if (sVersion >= 286) {
                    listener!!.showDeviceStatus(0, 3)
                } else {
                    listener!!.showDeviceStatus(0, 4)
                }
            }
        }
        listener!!.sendDeviceVersion(hardVersion, softVersion, penSyncNum)

        // Assumes the listener's delegate is MainActivity; any other delegate throws
        // ClassCastException here. The same text goes to both channels.
        val host = listener!!.delegate as MainActivity
        host.messageChannel.send(TextFormat.format("pInfo:", batteryNum, memoryNum, "@#"), null)
        host.pointChannel.send(TextFormat.format("pInfo:", batteryNum, memoryNum, "@#"), null)
        BleLog.e("handPenInfoData: mHardVersion-->$hardVersion   mSoftVersion：$softVersion    mPenSyncNum：$penSyncNum")
        BleLog.e("handPenInfoData: batteryNum-->$batteryNum   memoryNum$memoryNum    offLineDataLength$offLineDataLength")
        // Cleared after every info frame, whether or not the model check above used it.
        pendingInfoRequest = false
    }

    /**
     * Reads the pen's sync number: bytes 3 up to but not including the last byte, each turned into
     * a char from its unsigned value. An 18-byte frame yields 14 characters.
     */
    fun handleDeleteMemoryResult(payLoadData: ByteArray) {
        if (payLoadData.size < 18) {
            BleLog.e("ignore handDelectMemoryResult payDataLength<18")
            return
        }
        val penSyncNumBuffer = StringBuilder()
        for (i in 3 until payLoadData.size - 1) {
            penSyncNumBuffer.append((payLoadData[i].toInt() and 0xFF).toChar())
        }
        penSyncNum = penSyncNumBuffer.toString()
        BleLog.e("handPenSyncNumData: $penSyncNum")
    }
    @Synchronized
    fun handleActiveReport(payLoadData: ByteArray) {
        if (payLoadData.size < ((payLoadData[2].toInt() and 0xFF) + 4)) {
            BleLog.e("ignore handleActiveReport payloadDataLength<payloadLength+4")
            return
        }
        // The event code in byte 3 is not masked; codes 6, 7 and any others fall through with no
        // callback.
        when (payLoadData[3].toInt()) {
            1 -> {
                BleLog.e("handleActiveReport: 设备启动")
                listener!!.showDeviceStatus(1, 0)
            }
            2 -> {
                // The low 7 bits of byte 4 are the battery level and the top bit is the charging
                // flag, but showDeviceStatus gets the raw signed value. Example: 0xE4 logs battery
                // 100, charged 1 and passes -28.
                Log.d("BlePenStreamManager_tag", "handleActiveReport battery: ${payLoadData[4].toInt() and 0x7F}")
                Log.d("BlePenStreamManager_tag", "handleActiveReport charged: ${(payLoadData[4].toInt() and 0x80 shr 7)}")
                listener!!.showDeviceStatus(2, payLoadData[4].toInt())
            }
            3 -> {
                BleLog.e("handleActiveReport: 充电事件")
                listener!!.showDeviceStatus(3,0)
            }
            4 -> {
                BleLog.e("handleActiveReport: 断开蓝牙连接")
                listener!!.showDeviceStatus(4,payLoadData[4].toInt())
                // Also posts a disconnect for bleDevice; if bleDevice is null, disconnectDevice
                // throws.
                disconnectDevice(bleDevice)
                //自动重连
            }
            5 -> {
                listener!!.showDeviceStatus(5,0)
            }
            8 -> {
                listener!!.showDeviceStatus(8,0)
            }
            9 -> {
                listener!!.showDeviceStatus(9,0)
            }
        }
    }

    /**
     * Codes 0x01 and 0x02 switch bootMode on and off; the status is reported only when the pen was
     * already in bootMode or appLocationReady was set.
     */
    fun handleAppLocation(payloadData: ByteArray) {
        if (payloadData.size < 5) {
            BleLog.e("ignore handleAppLocation payloadDataLength<5")
            return
        }
        when (payloadData[3].toInt() and 0xFF) {
            0x01 -> {
                isAppLocationOn = true;
                if (bootMode) {
                    listener!!.showDeviceStatus(0, 1)
                    // In bootMode the status is reported and a ConnectionCheckTask is posted 100
                    // ms later.
                    handler.postDelayed(ConnectionCheckTask(1,this),100);

                } else {
                    bootMode = true;

                    if (appLocationReady) {
                        listener!!.showDeviceStatus(0, 1)
                    } else {
                        // When not ready, retryCount is set instead of reporting the status.
                        retryCount = 100;
                    }
                }

            }
            0x02 -> {
                isAppLocationOn = false;
                bootMode = false;
                if (appLocationReady) {
                    listener!!.showDeviceStatus(0, 2)
                }
            }
        }
        // Runs for every frame of 5 or more bytes, including unknown codes, so appLocationReady
        // applies to one frame at most.
        appLocationReady = false;
    }
    @Synchronized
    fun handleCoordDataV2(payloadData: ByteArray) {

        BleLog.e("handleCoordDataV2: ${HexUtil.formatHexString(payloadData, true)}")
        // Recreates the formatter if it was cleared, because parseCoordPayload and the timestamp
        // math use it with !!.
        if (null == timeFormat)
            timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
        if (payloadData.size < (payloadData[2].toInt() and 0xFF) + 4) {
            BleLog.e("ignore handleCoordDataV2 payloadDataLength<payloadLength+4")
            return
        }
        // The sequence number is the top 5 bits of byte 3, so it runs from 0 to 31 and wraps.
        val packageNum = (payloadData[3].toInt() and 0xFF).ushr(3)
        // A repeat of the last accepted number is not parsed again, but it is acknowledged again
        // when byte 1 is 0xDF.
        if (mPackageNum == packageNum) {
            BleLog.e("ignore handleCoordDataV2 mPackageNum == packageNum  重复询问$packageNum")
            if (payloadData[1].toInt() and 0xff == 0xDF) {
                sendPacketAck()
            }
            return
        } else {
            // On the first frame, -1 is replaced by the previous number (0 wraps to 31) and the
            // expected number is set to this one, so the first frame always counts as in order.
            if (mPackageNum == -1) {
                if (packageNum == 0) { //0 包
                    mPackageNum = 31
                    mExpertAnalyzeNum = packageNum
                } else {
                    mPackageNum = (packageNum - 1) % 32
                    mExpertAnalyzeNum = packageNum
                }
            }
            // In receive states 1 and 2 gaps are tracked and frames reordered; in any other state
            // each new frame is parsed at once and the expected number just advances.
            if (receiveState == 1 || receiveState == 2) {
                if (mExpertAnalyzeNum != packageNum) {
                    // A smaller arrival than expected means the counter wrapped. Example: expected
                    // 30, got 2, marks 30 and 31 and then 0 and 1 as lost. Each loop stops at the
                    // first slot that is already marked.
                    if (mExpertAnalyzeNum > packageNum) {
                        //标记mExpertAnalyzeNum到31为丢包
                        var i = mExpertAnalyzeNum
                        while (i < 32) {
                            if (packageIndexArray!![i] != -1)
                                break

                            packageIndexArray!![i] = i
                            i++
                        }
                        //标记0到packageNum为丢包
                        for (j in 0 until packageNum) {
                            if (packageIndexArray!![j] != -1)
                                break
                            packageIndexArray!![j] = j
                        }
                    } else {
                        //标记mExpertAnalyzeNum到packageNum-1为丢包
                        var i = mExpertAnalyzeNum
                        while (i < packageNum) {
                            if (packageIndexArray!![i] != -1)
                                break
                            packageIndexArray!![i] = i
                            i++
                        }
                    }
                } else {
                    //去掉丢包记录
                    if (packageIndexArray!![packageNum] != -1) {
                        packageIndexArray!![packageNum] = -1
                    }
                }
            } else {
                mPackageNum = packageNum
                if (payloadData[1].toInt() and 0xff == 0xDF) {
                    sendPacketAck()
                }
                //解析数据
                parseCoordPayload(payloadData)
                //预期包序号相应增加
                mExpertAnalyzeNum = (mExpertAnalyzeNum + 1) % 32
                return
            }
        }
        // Recorded before the ack so that sendPacketAck reports this number plus 1 as the next one
        // it wants.
        mPackageNum = packageNum
        if (payloadData[1].toInt() and 0xff == 0xDF) {
            sendPacketAck()
        }
        // Parses the frame, advances the expected number, then drains queued frames while the head
        // of the queue carries the new expected number.
        if (mExpertAnalyzeNum == packageNum) {//当前包即为预期包，直接解析
            Log.d("BlePenStreamManager_tag", "handleCoordDataV2: packageNum-->$packageNum      mExpertAnalyzeNum-->$mExpertAnalyzeNum")
            parseCoordPayload(payloadData)
            mExpertAnalyzeNum = (mExpertAnalyzeNum + 1) % 32
            //处理队列中存储数据
            var data: ByteArray? = concurrentDataQueue!!.peek()
            // Only the head is checked, so draining stops at the first queued frame that is not
            // next, even if a matching frame sits behind it.
            while (data != null && mExpertAnalyzeNum == (data[3].toInt() and 0xFF).ushr(3)) {
                parseCoordPayload(data)
                concurrentDataQueue!!.poll()
                Log.d("BlePenStreamManager_tag", "handleCoordDataV2: concurrentLostNumLinkedQueue.poll() mExpertAnalyzeNum:$mExpertAnalyzeNum")
                mExpertAnalyzeNum = (mExpertAnalyzeNum + 1) % 32
                data = concurrentDataQueue!!.peek()
            }
        } else {
            //先加入队列，等缺失的包到达后再解析
            concurrentDataQueue!!.offer(payloadData)//加入队列
            Log.d("BlePenStreamManager_tag", "handleCoordDataV2: concurrentDataLinkedQueue.offer 存储mPackageNum  $mPackageNum")
            Log.d("BlePenStreamManager_tag", "handleCoordDataV2: concurrentDataLinkedQueue.offer 存储mExpertAnalyzeNum  $mExpertAnalyzeNum")

        }
    }

    /**
     * Walks the records from offset 3 up to the length in byte 2. The low 3 bits of each type byte
     * select the kind; for kinds 4, 5 and 6, bits 3-7 give a count of entries.
     */
    @Synchronized
    fun parseCoordPayload(payloadData: ByteArray) {
        val temLength = payloadData[2].toInt() and 0xFF;
        Log.d("BlePenStreamManager_tag", "handleCoordDataV2:mPackageNum--->$mPackageNum")
        var i = 3
        while (i < temLength) {
            // i 指向数据类型字节，dataIndex 指向其后的数据
            var dataIndex = i + 1
            // In receive states 1 and 2, with a known total, each record adds 8 to the offline
            // progress. Once the progress passes the total, both counters reset. Example: total 16
            // gives 8 and 16 in range, then 24 is out of range and both return to 0.
            if (offLineDataTotal > 0 && (receiveState == 1 || receiveState == 2)) {
                if (0 == offLineDataCurrent) {
                    Log.d((listener!!.delegate as MainActivity).logTag, "onStartReceiveOfflineData: 开始接收离线数据")
                }
                offLineDataCurrent += 8
                BleLog.e("handleCoordDataV2 size: offLineDateCurrentSize$offLineDataCurrent         offLineDataAllSize$offLineDataTotal")
                offLineInRange = offLineDataCurrent <= offLineDataTotal
                if (!offLineInRange) {//接收数据大于数据大小回复初始值
                    offLineDataTotal = 0
                    offLineDataCurrent = 0
                }
            }
            val type = payloadData[i].toInt()
            when (type and 7) {
                0x1 -> {//笔压下
                    // The stroke number is byte i+1. Bytes i+4..i+7 are little-endian seconds
                    // times 1000, and byte i+3 adds 4 ms per unit. Example: 10 s and a unit of 5
                    // give 10020 ms before the base is added.
                    strokeNum = payloadData[dataIndex].toInt() and 0xFF
                    @Suppress("UNUSED_EXPRESSION")
                    payloadData[i + 2]
                    val timeUnit = payloadData[i + 3].toInt() and 0xFF
                    penTimestamp = ((payloadData[i + 4].toInt() and 0xFF).toLong() +
                            ((payloadData[i + 5].toInt() and 0xFF) shl 8).toLong() +
                            ((payloadData[i + 6].toInt() and 0xFF) shl 16).toLong() +
                            ((payloadData[i + 7].toInt() and 0xFF).toLong() shl 24)) * 1000 + timeUnit * 4
                    try {
                        // Adding the base makes penTimestamp absolute; later point records add
                        // their small deltas to it.
                        penTimestamp += timeFormat!!.parse("2018-01-01 00:00:00 000").time
                        val formatTime = timeFormat!!.format(Date(penTimestamp))
                        BleLog.e("handleCoordDataV2 size01 penDown strokeNum--->$strokeNum    formatTime$formatTime")
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    // Marks the pen as down, so the point records that follow get code 1 rather
                    // than 0.
                    penDown = true;
                    val point = PenPoint(this.receiveState, 0,
                        "0.0.0.0", 0,
                        0, 0,
                        strokeNum, penTimestamp,
                        offLineInRange, offLineDataTotal, offLineDataCurrent)
                    listener!!.sendPointInfo(point);
                    i += 8
                }
                0x2 -> { //二次压
                // Re-sends the last position and force with code -24; the record is 3 bytes long.
                val point = PenPoint(this.receiveState, -24,
                    "0.0.0.0", penX,
                    penY, forceNum,
                    strokeNum, penTimestamp,
                    offLineInRange, offLineDataTotal, offLineDataCurrent)
                    listener!!.sendPointInfo(point);
                    i += 3
                }
                0x3 -> {//设备地址
                    val addr0 = payloadData[dataIndex].toInt()
                    val addr1 = payloadData[i + 2].toInt()
                    val addr2 = payloadData[i + 3].toInt()
                    val addr3 = payloadData[i + 4].toInt()
                    val addr4 = payloadData[i + 5].toInt()
                    val addr5 = payloadData[i + 6].toInt()
                   deviceAddress =   ((payloadData[i + 7].toInt() and 0xF) shl 8).plus(addr5 and 0xFF).toString() + "." +
                    ((addr4 and 0xF) shl 8).plus(addr3 and 0xFF).toString() + "." +
                    ((addr1 and 0xF0) shr 4).plus((addr2 and 0xFF) shl 4).toString() + "." +
                    (addr0 and 0xFF).plus((addr1 and 0xF) shl 8).toString()
                    i += 8
                }
                0x4 -> { //坐标点
                    // The first record in a payload (i == 3) always counts as one entry. The first
                    // entry advances i by 7 (type byte plus 6 data bytes) and the others by 6,
                    // since they share the type byte.
                    val len = if (i == 3) 1 else type shr 3 and 0x1F
                    for (m in 0 until len) {
                        if (m == 0) {
                            i += 7
                        } else {
                            i += 6
                            // Each extra entry counts 8 more toward offline progress, like a
                            // separate record.
                            if (offLineDataTotal > 0 && (receiveState == 1 || receiveState == 2)) {
                                offLineDataCurrent += 8
                                offLineInRange = offLineDataCurrent <= offLineDataTotal
                                if (!offLineInRange) {//接收数据大于数据大小回复初始值
                                    offLineDataTotal = 0
                                    offLineDataCurrent = 0
                                }
                            }
                        }
                        val forceLow = payloadData[dataIndex].toInt() and 0xFF
                        val forceHigh = payloadData[dataIndex + 1]
                        // Force is the low byte plus the low 2 bits of the next byte times 256, so
                        // 0..1023; that byte's top 6 bits times 4 ms are added to the timestamp.
                        // Example: 2C 0D gives force 300 and 12 ms.
                        forceNum = forceLow + ((forceHigh.toInt() and 0x3).shl(8))
                        val touchDot = ByteArray(4)
                        touchDot[0] = payloadData[dataIndex + 2]
                        touchDot[1] = payloadData[dataIndex + 3]
                        touchDot[2] = payloadData[dataIndex + 4]
                        touchDot[3] = payloadData[dataIndex + 5]
                        dataIndex += 6
                        // X and Y are little-endian unsigned 16-bit values; the bytes are written
                        // swapped into a big-endian buffer. Example: 34 12 78 56 gives X 4660 and
                        // Y 22136.
                        val buffer = ByteBuffer.allocate(8).put(touchDot[1]).put(touchDot[0]).put(touchDot[3]).put(touchDot[2])
                        penX = buffer.getShort(0).toInt() and 0xFFFF
                        penY = buffer.getShort(2).toInt() and 0xFFFF
                        penTimestamp +=
                                ((forceHigh.toInt() shr 2 and 0x3F).toLong()) * 4
                        val formatTime = timeFormat!!.format(Date(penTimestamp))
                        BleLog.e("handleCoordDataV2   x=$penX   y=$penY    strokeNum===$strokeNum   mForceNum===$forceNum formatTime" + formatTime)
                        // A point that arrives with no pen-down record before it gets code 0 and
                        // sets penDown; later points get 1.
                        val point = PenPoint(this.receiveState,if (!penDown) {
                            penDown = true
                            0

                        } else  1, deviceAddress, penX,
                        penY, forceNum,
                        strokeNum, penTimestamp,
                        offLineInRange, offLineDataTotal, offLineDataCurrent)
                        listener!!.sendPointInfo(point)
                    }
                }
                0x5 -> {//错误状态
                    // Each error entry is one code byte after the type byte; the message is only
                    // logged.
                    val len = type shr 3 and 0x1F
                    for (m in 0 until (if (i == 3) 1 else len)) {
                        if (m == 0) {
                            i += 3
                        } else {
                            i += 2
                            if (offLineDataTotal > 0 && (receiveState == 1 || receiveState == 2)) {
                                offLineDataCurrent += 8
                                offLineInRange = offLineDataCurrent <= offLineDataTotal
                                if (!offLineInRange) {
                                    offLineDataTotal = 0
                                }
                            }
                        }
                        val errorMsg = when (payloadData[dataIndex++].toInt()) {
                            1 -> "解码失败(0)"
                            2 -> "解码错误(非0)"
                            5 -> "非点阵纸"
                            else -> ""
                        }
                        val formatTime = timeFormat!!.format(Date(penTimestamp))
                        BleLog.e("handleCoordDataV2   errorMsg=$errorMsg    strokeNum===$strokeNum")
                    }
                }
                0x6 -> { //相对坐标点（x/y 为相对上一点的偏移）
                    // Relative points are 4 bytes each: two force/time bytes as in kind 4, then
                    // signed x and y offsets.
                    val len = if (i == 3) 1 else type shr 3 and 0x1F
                    for (m in 0 until len) {
                        if (m == 0) {
                            i += 5
                        } else {
                            i += 4
                            if (offLineDataTotal > 0 && (receiveState == 1 || receiveState == 2)) {
                                offLineDataCurrent += 8
                                offLineInRange = offLineDataCurrent <= offLineDataTotal
                                if (!offLineInRange) {
                                    offLineDataTotal = 0
                                }
                            }
                        }

                        val forceLow = payloadData[dataIndex].toInt() and 0xFF
                        val forceHigh = payloadData[dataIndex + 1]
                        forceNum = forceLow + ((forceHigh.toInt() and 0x3).shl(8))
                        penTimestamp +=
                                ((forceHigh.toInt() shr 2 and 0x3F).toLong()) * 4
                        var formatTime = timeFormat!!.format(Date(penTimestamp))
                        val offsetX = payloadData[dataIndex + 2]
                        val offsetY = payloadData[dataIndex + 3]
                        dataIndex += 4
                        // The offsets are signed bytes added to the last position. Example: penX
                        // 100 and offset 0xFE give 98.
                        penX += offsetX.toInt()
                        penY += offsetY.toInt()
                        BleLog.e("handleCoordDataV2   x=$penX   y=$penY    strokeNum===$strokeNum   mForceNum===$forceNum formatTime" + formatTime)
                        val point = PenPoint(this.receiveState,if (!penDown) {
                            penDown = true
                            0

                        } else  1, deviceAddress, penX,
                        penY, forceNum,
                        strokeNum, penTimestamp,
                        offLineInRange, offLineDataTotal, offLineDataCurrent)
                        listener!!.sendPointInfo(point)
                    }
                }
                0x7 -> { //笔压起
                    // Sends the pen-up point with code 2 before penDown is cleared, then reads a
                    // 16-bit little-endian dot count and three error counters; the record is 6
                    // bytes long.
                    val point = PenPoint(this.receiveState,2, "0.0.0.0", 0,
                        0, 0,
                        strokeNum, penTimestamp,
                        offLineInRange, offLineDataTotal, offLineDataCurrent)
                    listener!!.sendPointInfo(point)
                    penDown = false;
                    val totalDot: Int = (payloadData[dataIndex].toInt() and 0xFF) + ((payloadData[i + 2].toInt() and 0xFF).shl(8))
                    val totalError = (payloadData[i + 3].toInt() and 0xFF)
                    val downError = (payloadData[i + 4].toInt() and 0xFF)
                    val upError = (payloadData[i + 5].toInt() and 0xFF)
                    listener!!.sendPointError(totalDot, totalError, downError, upError)
                    BleLog.e("handleCoordDataV2  penUp  totalDot=$totalDot totalErro=$totalError downError=$downError upError=$upError")
                    i += 6
                }
                else -> return
            }
            // The end is logged only when the progress equals the total exactly.
            if (offLineDataTotal > 0 && offLineDataCurrent == offLineDataTotal) {
                Log.d((listener!!.delegate as MainActivity).logTag, "onEndReceiveOfflineData: 结束接收离线数据")
            }
        }
    }
    /**
     * Posts a PenRunnable after 1 s and loads the stored key and MAC; getInstance runs before each
     * preferences read.
     */
    fun loadBleSettings(payloadData: ByteArray) {
        if (payloadData.size < 4) {
            BleLog.e("ignore handlePenIAP payloadDataLength<4")
            return
        }
        handler?.postDelayed(PenRunnable(0x5,this),1000)
        val app = Bluetooth.state
        SharedPrefsUtil.getInstance(app.context as Context)
        bleDeviceKey = SharedPrefsUtil.preferences.getString("bleDeviceKey", "")
        SharedPrefsUtil.getInstance(app.context as Context)
        bleDeviceMac = SharedPrefsUtil.preferences.getString("bleDeviceMac", "")
        // Removing pending 0x4 messages first leaves exactly one of them queued, 3 s from now.
        handler?.removeMessages(0x4)
        handler?.sendEmptyMessageDelayed(0x4, 3000)

    }
   fun handlePenIap(payloadData: ByteArray) {
        if (payloadData.size < 4) {
            BleLog.e("ignore handlePenIAP payloadDataLength<4")
            return
        }
        // Two checks: at least 4 bytes so byte 2 can be read, then the full declared length plus
        // 4.
        val pLoadLength = payloadData[2].toInt() and 0xff
        if (payloadData.size < pLoadLength + 4) {
            BleLog.e("ignore handlePenIAP payloadDataLength<payloadLength+4")
            return
        }
        when (payloadData[3].toInt() and 0xff) {
            0x81 -> {
                // The name bytes run from offset 4; the hex form is only logged, then the bytes
                // are decoded as UTF-8.
                val copyBytes = ByteArray((pLoadLength - 1).coerceAtLeast(0))
                System.arraycopy(payloadData, 4, copyBytes, 0, copyBytes.size)
                var name = HexUtil.formatHexString(copyBytes, false)
                Log.d("BlePenStreamManager_tag", "handPasswordData default 0x16 name: $name")
                try {
                    name = String(copyBytes, charset("utf-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                // This value is what requestPenInfo's empty check and the "TD-603" check in
                // handlePenInfoData read; it is copied to the statusListener's delegate as well.
                penModel = name
                this.statusListener?.let {
                    (it.delegate as BlePenStreamManager).penModel = name
                }
            }
            //固件信息
            0x8a -> if (pLoadLength == 6) {
                @Suppress("UNUSED_EXPRESSION")
                payloadData[4]
                @Suppress("UNUSED_EXPRESSION")
                payloadData[5]
                @Suppress("UNUSED_EXPRESSION")
                payloadData[6]
                @Suppress("UNUSED_EXPRESSION")
                payloadData[7]
                @Suppress("UNUSED_EXPRESSION")
                payloadData[8]
            }
            else -> BleLog.e("ignore handlePenIAP func error")
        }
    }
    /**
     * Builds "021F", the count byte, the next wanted number, each lost number and then the
     * checksum, and posts it with what 0x1 after 1 ms.
     */
    fun sendPacketAck() {
        val message = Message.obtain()
        message.what = 0x1
        val checkSum = Checksum()
        val crcHex = StringBuilder()
        // The next wanted number is the last accepted one plus 1, masked to 5 bits, so 31 wraps to
        // 0.
        var mPackageNum_hex = Integer.toHexString((mPackageNum + 1) and 0x1F)
        if (mPackageNum_hex.length == 1) mPackageNum_hex = "0$mPackageNum_hex"
        // Starts at 1 and adds one per lost slot, so the count byte is the number of lost frames
        // plus 1. Example: last 5 with 3 and 4 lost gives 021F 03 06 03 04 followed by the
        // checksum.
        var abandonCounts: Byte = 1
        val buffer = StringBuilder()

        // Reads all 32 slots, so packageIndexArray must hold at least 32 entries; the marks stay
        // set until handleCoordDataV2 clears them.
        for (i in 0..31) {
            val lostNum = packageIndexArray!![i]
            if (lostNum != -1) {
                abandonCounts++
                val abandonNumHex = Integer.toHexString(lostNum and 0x1F)
                if (abandonNumHex.length == 1) {
                    buffer.append("0").append(abandonNumHex)
                } else {
                    buffer.append(abandonNumHex)
                }
            }
        }
        val result = Integer.toHexString(abandonCounts.toInt() and 0x1F)
        val abandonNumHex: String = if (result.length == 1) "0$result" else result
        val cPatch = "021F" + abandonNumHex + mPackageNum_hex
        crcHex.append(cPatch)
        //无论有没有丢包都会回复丢包数据
        crcHex.append(buffer)
        val buf = HexUtil.hexStringToBytes(crcHex.toString())
        // The checksum covers the bytes of everything built so far; a single hex digit is padded
        // to two.
        val checkSumHex = java.lang.Long.toHexString(checkSum.compute(buf, buf.size))
        crcHex.append(if (checkSumHex.length == 1) "0$checkSumHex" else checkSumHex)
        message.obj = crcHex.toString()
        handler?.sendMessageDelayed(message, 1)
    }

    /**
     * Converts absolute milliseconds to whole seconds past the base, plus 1, as 4 little-endian
     * bytes. Example: 100500 ms past the base gives 101, so 65 00 00 00.
     */
    fun sendPenTimeSync(timeMillis: Long) {
        val message = Message.obtain()
        message.what = 0x6
        var todaySecond: Long
        try {
            todaySecond = timeMillis
            todaySecond -= timeFormat!!.parse("2018-01-01 00:00:00 000").time
            todaySecond = (todaySecond / 1000) + 1
            val e = ByteArray(4)
            for (i in 0..3) {
                e[i] = (todaySecond and 0xff).toByte()
                todaySecond = todaySecond shr 8
            }
            val hexTime = HexUtil.formatHexString(e, false)
            val checkSum = Checksum()
            val cPatch = "0216" + "04" + hexTime
            val buf = HexUtil.hexStringToBytes(cPatch)
            val checkSumHex = java.lang.Long.toHexString(checkSum.compute(buf, buf.size))
            message.obj = "0216" + "04" + hexTime + if (checkSumHex.length == 1) "0$checkSumHex" else checkSumHex
            handler?.sendMessageDelayed(message, 10)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    /**
     * A second call does nothing, because timer is already null.
     */
    fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    fun onConnected() {
        isReady = true
    }

    fun disconnect(device: BleDevice?) {
        Bluetooth.state.disconnect(device)
    }

    /**
     * requestPenInfo's messages are due at 10 ms and this one at 100 ms on the same handler, so
     * the info requests go out first.
     */
    fun startReceiveMode() {
        requestPenInfo()
        val message = Message.obtain()
        message.what = 0x6
        Log.d("BlePenStreamManager_tag", "startReceiveMode: 021201011F")
        message.obj = "021201011F"
        handler?.sendMessageDelayed(message, 100)
    }


    var isAppLocationOn = false

    var strokeNum = 0

    /**
     * Both offline counters move in steps of 8 per record or entry and are reset together when the
     * progress passes the total.
     */
    var offLineDataTotal = 0

    var offLineDataCurrent = 0

    var offLineInRange = false

    /**
     * Maps offline times to sizes, filled by the 0x22 branch of handlePasswordData.
     */
    var offLineData: LinkedHashMap<Long, Long>? = null

    /**
     * Shared by the RTC, coordinate and time-sync code; its pattern has to match the fixed base
     * string that they parse.
     */
    var timeFormat: SimpleDateFormat? = SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA)

    var deviceAddress: String? = null

    @JvmField var bleDevice: BleDevice? = null
    var penModel = ""
    var softVersion: String? = null
    var hardVersion: String? = null
    var penSyncNum: String? = null
    @JvmField var bleDeviceKey: String? = null
    var bleDeviceMac: String? = null
    var lastMessage: String? = null
    /**
     * Holds the absolute milliseconds of the last pen event: a pen-down record sets it, and point
     * records add to it.
     */
    var penTimestamp = 0L
    var offLineDataLength = 0

    var timer: Timer? = null

    var penDown = false

    @JvmField var bootMode = false

    var pendingInfoRequest = false

    var appLocationReady = false

    @JvmField var retryCount = 0

    var isReady = false

    /**
     * Values 1 and 2 turn on gap tracking in handleCoordDataV2 and the offline progress counters
     * in parseCoordPayload.
     */
    var receiveState = 0//0 实时数据 1 存储数据

    var listener: DeviceBridge? = null

    var statusListener: DeviceBridge? = null

    var packageNum = 0

    /**
     * One slot per sequence number: the slot's own index when that frame is lost, -1 otherwise.
     */
    var packageIndexArray: ArrayList<Int>? = null//丢包序号记录

    /**
     * Holds out-of-order coordinate frames in arrival order until the drain loop reaches them.
     */
    var concurrentDataQueue: ConcurrentLinkedQueue<ByteArray>? = null

    /**
     * The next sequence number to parse, 0 to 31.
     */
    var mExpertAnalyzeNum: Int = 0//预期解析的包序号

    /**
     * -1 means no coordinate frame has been accepted yet; setting it back to -1 makes the next
     * frame count as in order.
     */
    var mPackageNum = -1

    /**
     * Force and position carry over between records, because relative points and kind-2 records
     * build on them.
     */
    var forceNum = 0

    var penX = 0

    var penY = 0

    var penSession: PenSession? = null

    var streamHelper: PenStreamHelper? = null

    var streamReader: PenStreamReader? = null

    companion object {
        /**
         * Created eagerly; getInstance makes a new one only if this field has been set to null.
         */
        @JvmField
        var instance: BlePenStreamManager? = BlePenStreamManager()

        @JvmStatic
        fun getInstance(): BlePenStreamManager {
            // The null check and creation run under the class lock, so two callers cannot both
            // create an instance.
            synchronized(BlePenStreamManager::class.java) {
                if (instance == null) {
                    instance = BlePenStreamManager()
                }
            }
            return instance!!
        }
    }

}
