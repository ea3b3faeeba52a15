/*
 * Serves as one adapter object for many unrelated callback interfaces: media loading, menus,
 * WebView provider access, profile installation, codec creation, RTSP header building and a method
 * channel. Each instance is useful only for the methods whose expected type matches the object
 * held in delegate, because most methods cast delegate to the type they need, and a mismatch fails
 * with ClassCastException. The single-argument kind constructor creates a fitting delegate for
 * some kinds. The load callbacks branch on kind 9 and 11 to choose between media-period and
 * scheduler handling. Pen and device events become prefixed text messages sent over the activity's
 * channels. The companion holds small helpers for network transport names, group counting and
 * dial-pad characters.
 */
package app.ble.stream

import app.channel.MethodCallHandler
import app.channel.MethodResult
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.util.SparseIntArray
import app.channel.MethodCall
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import callback.PointError
import codec.AsynchronousAdapterFactory
import codec.CodecAdapter
import codec.CodecAdapterFactory
import codec.CodecConfiguration
import codec.DefaultFactory
import com.galrovo.homework.MainActivity
import header.CollectionHelpers
import header.EntryChecks
import header.HeaderBuilder
import header.HeaderMap
import header.HeaderSource
import app.ble.core.BlePenStreamManager
import java.io.IOException
import java.net.BindException
import java.util.ConcurrentModificationException
import java.util.concurrent.CopyOnWriteArrayList
import loader.LoadCallback
import loader.LoadErrorAction
import loader.LoadInputStream
import loader.LoadParser
import loader.Loadable
import loader.Loader
import manifests.ManifestParser
import media.MediaLog
import media.MimeTypes
import media.ParserException
import media.SharedState
import media.UpstreamFormatListener
import media.Util
import menus.CascadingPopup
import menus.HoverStep
import menus.ItemHoverEnterListener
import menus.ItemHoverExitListener
import menus.MenuBuilder
import menus.MenuInfo
import menus.MenuItem
import menus.MenuPresenter
import menus.PresenterCallback
import menus.SubMenu
import model.PenPoint
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import playback.LoadScheduler
import playback.PlaybackException
import rtsp.DataLoadable
import rtsp.Headers
import rtsp.MediaPeriod
import rtsp.PeriodStep
import rtsp.SessionLoader
import rtsp.UnsupportedTransportException
import text.TextFormat
import webkit.WebViewProviderFeatures
import webkit.WebViewProviderObjects

open class DeviceBridge : ProfileInstaller.DiagnosticsCallback, CodecAdapterFactory, LoadCallback,
    WebViewProviderObjects, ItemHoverEnterListener, LoadParser, PresenterCallback, ItemHoverExitListener,
    WebViewProviderFeatures, UpstreamFormatListener, MethodCallHandler {

    // Selects which behaviour the shared callbacks use.
    @JvmField
    var kind: Int = 0

    /**
     * Untyped target of every cast below. It is null for kind 29, or whenever the two-argument
     * constructor is given null.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Stores both values as given and does not check that they agree, so the caller must pair each
     * kind with a delegate of the type that the later calls cast to.
     */
    constructor(kind: Int, delegate: Any?) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Uses kind 12 and keeps the wrapped form returned by CollectionHelpers, not the header source
     * itself.
     */
    constructor(headerSource: HeaderSource) {
        kind = 12
        delegate = CollectionHelpers.wrap(headerSource)
    }

    /**
     * Delegates to the kind constructor with 8, so delegate is already a new HeaderBuilder when
     * the headers are added. They are added in the order User-Agent, CSeq, Session. A null session
     * id leaves Session out, and cSeq is written in decimal, so 3 becomes "3".
     */
    constructor(userAgent: String, sessionId: String?, cSeq: Int) : this(8) {
        addHeader("User-Agent", userAgent)
        addHeader("CSeq", cSeq.toString())
        if (sessionId != null) {
            addHeader("Session", sessionId)
        }
    }

    /**
     * Creates the delegate that certain kinds need: 8 gets a header builder, 15 an XML pull parser
     * factory, 23 a DefaultFactory, 26 a copy-on-write list and 27 an access-ordered map. Kind 29
     * leaves delegate null. Every other kind, 9 and 11 included, gets a SparseIntArray, so a
     * kind-9 bridge built here would fail its MediaPeriod casts.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            8 -> delegate = HeaderBuilder(11, false)
            // A failure to create the factory is rethrown unchecked, so constructing a kind-15
            // bridge either yields a usable factory or throws.
            15 -> delegate = try {
                XmlPullParserFactory.newInstance()
            } catch (e: XmlPullParserException) {
                throw RuntimeException("Couldn't create XmlPullParserFactory instance", e)
            }
            23 -> delegate = DefaultFactory(14)
            26 -> delegate = CopyOnWriteArrayList<Any?>()
            // The third argument true orders iteration by access, so each read moves that entry to
            // the end.
            27 -> delegate = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            29 -> {}
            else -> delegate = SparseIntArray()
        }
    }

    private fun onLoadStarted(loadable: Loadable?, elapsedRealtimeMs: Long, loadDurationMs: Long, retry: Boolean) {}

    /**
     * Maps a device status code to "toast:" messages on the activity's message channel, using
     * disconnectReason as a second code for statuses 0 and 4. Statuses other than 0, 1, 3, 4, 5, 8
     * and 9 send nothing, and so does status 0 with a reason outside 1 to 4.
     */
    fun showDeviceStatus(deviceStatus: Int, disconnectReason: Int) {
        val activity = delegate as MainActivity
        when (deviceStatus) {
            0 -> when (disconnectReason) {
                1 -> activity.messageChannel.send("toast:设备boot模式", null)
                2 -> activity.messageChannel.send("toast:设备APP模式", null)
                3 -> activity.messageChannel.send("toast:需要验证密码才能使用实时模式", null)
                4 -> activity.messageChannel.send("toast:设备非密码校验模式", null)
            }
            1 -> activity.messageChannel.send("toast:设备启动", null)
            3 -> activity.messageChannel.send("toast:开始插入USB 充电", null)
            // Status 4 is the only one that changes state. It clears activity.connected, then
            // sends two toasts: the disconnect notice and then the cause. A reason outside 0 to 5
            // gives an empty cause, so the second toast carries only its label.
            4 -> {
                activity.messageChannel.send("toast:断开蓝牙连接", null)
                activity.connected = false
                val cause = when (disconnectReason) {
                    0 -> "霍尔/长按按键触发关机将主动断开蓝牙连接"
                    1 -> "触发复位将主动断开蓝牙"
                    2 -> "USB拔出触发关机将主动断开蓝牙连接"
                    3 -> "电池电量过低时将主动断开蓝牙连接"
                    4 -> "指令关机/app主动关机触发关机将主动断开蓝牙连接"
                    5 -> "超时触发关机将主动断开蓝牙连接"
                    else -> ""
                }
                activity.messageChannel.send("toast:断开蓝牙原因：" + cause, null)
            }
            // Statuses 5, 8 and 9 send a label that ends at its colon, with no value appended.
            5 -> activity.messageChannel.send("toast:电池电量低警告：", null)
            8 -> activity.messageChannel.send("toast:存储空间警告：", null)
            9 -> activity.messageChannel.send("toast:不支持的指令：", null)
        }
    }

    /**
     * Needs a WebSettingsBoundaryInterface delegate and passes the flag straight through to it.
     */
    fun setPaymentRequestEnabled(enabled: Boolean) {
        (delegate as WebSettingsBoundaryInterface).setPaymentRequestEnabled(enabled)
    }

    /**
     * Needs the kind-15 parser factory. Each call makes a fresh pull parser and feeds it the
     * stream with a null encoding, which lets the parser detect the encoding. The parser is then
     * handed to a ManifestParser built from the URI string. XML errors become a malformed-manifest
     * ParserException, while IOException from reading propagates.
     */
    @Throws(IOException::class)
    override fun parse(uri: Uri, inputStream: LoadInputStream): Any {
        try {
            val parser = (delegate as XmlPullParserFactory).newPullParser()
            parser.setInput(inputStream, null)
            return ManifestParser(uri.toString()).parse(parser)
        } catch (e: XmlPullParserException) {
            throw ParserException.createForMalformedManifest(null, e)
        }
    }

    /**
     * Cancels only the hover steps that onItemHoverEnter posted with this menu as their token,
     * leaving steps posted for other menus in place.
     */
    override fun onItemHoverExit(menu: MenuBuilder, item: MenuItem) {
        (delegate as CascadingPopup).hoverHandler.removeCallbacksAndMessages(menu)
    }

    /**
     * Closing a submenu first closes the root of its parent menu. The presenter's callback, if
     * there is one, is then told about the original menu with the same flag.
     */
    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        if (menu is SubMenu) {
            menu.parentMenu.getRootMenu().close(false)
        }
        val callback = (delegate as MenuPresenter).callback
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing)
        }
    }

    /**
     * Turns the code into its name for the log. Codes 6, 7 and 8 are logged as errors with data as
     * the throwable, and all other codes at debug level. An unlisted code such as 9 logs an empty
     * message but still reaches the receiver. For codes 6 to 8, data must be a Throwable or null,
     * or the cast fails before setResultCode runs.
     */
    override fun onResultReceived(code: Int, data: Any?) {
        val description = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", description)
        } else {
            Log.e("ProfileInstaller", description, data as Throwable?)
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Needs a WebViewProviderFactoryBoundaryInterface delegate and returns its feature names as
     * reported.
     */
    override fun getWebViewFeatures(): Array<String> {
        return (delegate as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    /**
     * Kind 9 treats a completed data load as the trigger to stop or to switch transport. Kind 11
     * ignores completion. Any other kind checks a shared flag before finishing the scheduler's
     * load.
     */
    override fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        when (kind) {
            9 -> {
                val dataLoadable = loadable as DataLoadable
                val period = delegate as MediaPeriod
                // When getBufferedPositionUs() is non-zero, session.state is set to 1 and the method
                // returns whether or not a wrapper matched. Only the first wrapper whose loadable is
                // this one is told.
                if (period.getBufferedPositionUs() != 0L) {
                    // The wrapper list is re-read on every pass, so the bound check uses the list
                    // as it is at that moment.
                    var i = 0
                    while (true) {
                        val wrappers = period.loaderWrappers
                        if (i >= wrappers.size) {
                            break
                        }
                        val wrapper = wrappers[i]
                        if (wrapper.loadInfo.loadable === dataLoadable) {
                            wrapper.cancel()
                            break
                        }
                        i++
                    }
                    period.session.state = 1
                    return
                }
                // When nothing is buffered, the period retries with the other transport, but only
                // if it is not already using it. Otherwise the completion changes nothing.
                if (!period.usingOtherTransport) {
                    MediaPeriod.retryWithOtherTransport(period)
                }
            }
            11 -> {}
            else -> {
                val scheduler = delegate as LoadScheduler
                // The flag is read under the lock SharedState.lock. When it is false, the scheduler
                // gets an IOException wrapping a ConcurrentModificationException instead of
                // running completeLoad().
                val flag = synchronized(SharedState.lock) { SharedState.flag }
                if (!flag) {
                    val error = IOException(ConcurrentModificationException())
                    scheduler.errors.report(error)
                } else {
                    scheduler.completeLoad()
                }
            }
        }
    }

    /**
     * Looks up menu among the showing menus by identity and schedules a HoverStep aimed at the
     * menu shown after it. For example, with three showing menus and menu at index 0, nextInfo is
     * the entry at index 1. For the last showing menu, nextInfo is null.
     */
    override fun onItemHoverEnter(menu: MenuBuilder, item: MenuItem) {
        val popup = delegate as CascadingPopup
        val handler: Handler = popup.hoverHandler
        // Passing null removes every callback and message on this handler, not only those tagged
        // with this menu.
        handler.removeCallbacksAndMessages(null)
        val infos = popup.showingMenus
        val size = infos.size
        var i = 0
        while (true) {
            if (i >= size) {
                i = -1
                break
            }
            if (menu === infos[i].menu) {
                break
            }
            i++
        }
        // If the menu is not showing, nothing is posted. All earlier pending callbacks are
        // still cleared.
        if (i == -1) {
            return
        }
        i++
        val nextInfo: MenuInfo? = if (i < infos.size) infos[i] else null
        val stepRunnable = HoverStep(this, nextInfo, item, menu)
        // The runnable is posted with menu as its token, 200 ms ahead, so that onItemHoverExit can
        // cancel it through removeCallbacksAndMessages(menu).
        val uptime = SystemClock.uptimeMillis() + 200L
        popup.hoverHandler.postAtTime(stepRunnable, menu, uptime)
    }

    /**
     * Kind 9 sorts errors by preparation state and by cause, kind 11 gives up at once, and every
     * other kind reports the error to the scheduler. The only path that returns RETRY is an early
     * BindException on a prepared kind-9 period.
     */
    override fun onLoadError(
        loadable: Loadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int
    ): LoadErrorAction {
        when (kind) {
            9 -> {
                val dataLoadable = loadable as DataLoadable
                val period = delegate as MediaPeriod
                // Errors are stored only when this returns Loader.DONT_RETRY without a
                // BindException retry.
                if (!period.prepared) {
                    // Before preparation, every error, BindException included, is kept as the
                    // session error and the load is not retried.
                    period.sessionError = error
                } else if (error.cause is BindException) {
                    // bindRetryCount is post-incremented, so the first three BindException failures
                    // (count 0, 1, 2) return Loader.RETRY. From the fourth on it returns
                    // Loader.DONT_RETRY, and the count keeps growing.
                    if (period.bindRetryCount++ < 3) {
                        return Loader.RETRY
                    }
                } else {
                    // After preparation, any error whose cause is not a BindException becomes a
                    // playback error that carries the track's URI string.
                    period.playbackError = PlaybackException(dataLoadable.track.uri.toString(), error)
                }
                return Loader.DONT_RETRY
            }
            11 -> {
                // Only checks that delegate is a session loader.
                delegate as SessionLoader
                return Loader.DONT_RETRY
            }
            else -> {
                (delegate as LoadScheduler).errors.report(error)
                return Loader.DONT_RETRY
            }
        }
    }

    /**
     * Needs a WebViewProviderFactoryBoundaryInterface delegate and wraps its statics object in the
     * support-library interface through reflection.
     */
    override fun getStatics(): StaticsBoundaryInterface {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface
    }

    /**
     * Applies the same reflective wrapping as getStatics to the converter object from the same
     * factory.
     */
    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        ) as WebkitToCompatConverterBoundaryInterface
    }

    /**
     * A null submenu returns false without touching delegate. Otherwise the presenter's callback
     * decides, and the result is false when there is no callback.
     */
    override fun onOpenSubMenu(subMenu: SubMenu?): Boolean {
        if (subMenu == null) {
            return false
        }
        val callback = (delegate as MenuPresenter).callback
        return if (callback != null) callback.onOpenSubMenu(subMenu) else false
    }

    // Every diagnostic, whatever its code, is logged as the compressed-profile one.
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Needs a kind-8 HeaderBuilder delegate. Both name and value are trimmed, and the name is
     * mapped to its standard spelling. The value is then appended to the list kept under that
     * name, so a repeated header keeps all its values in call order. The header map and the
     * per-name list are created on first use.
     */
    fun addHeader(name: String, value: String) {
        val headerName = Headers.standardName(name.trim())
        val headerValue = value.trim()
        val builder = delegate as HeaderBuilder
        // The check runs before the map is created or changed.
        EntryChecks.checkEntryNotNull(headerName, headerValue)
        var map = builder.headers
        if (map == null) {
            map = HeaderMap.create()
            builder.headers = map
        }
        var values = map.get(headerName)
        if (values == null) {
            values = CollectionHelpers.newValueList(4)
            var targetMap = builder.headers
            if (targetMap == null) {
                targetMap = HeaderMap.create()
                builder.headers = targetMap
            }
            targetMap.put(headerName, values)
        }
        values.append(headerValue)
    }

    // Each line is "Name: value"; lines without a colon are skipped.
    fun addHeaderLines(lines: List<*>) {
        // Each element must be a String or the cast fails. Only the first colon splits the line,
        // and at most one whitespace character after it is dropped. For example, "Range: npt=0:10"
        // gives the name "Range" and the value "npt=0:10".
        for (i in lines.indices) {
            val line = lines[i] as String
            val parts = line.split(Regex(":\\s?"), 2)
            if (parts.size == 2) {
                addHeader(parts[0], parts[1])
            }
        }
    }

    /**
     * Passes the bridge itself to the Headers constructor, not a snapshot of the map built by
     * addHeader.
     */
    fun build(): Headers {
        return Headers(this)
    }

    /**
     * Posts PeriodStep(period, 1) to the period's handler so the reaction runs later, not inside
     * this callback.
     */
    override fun onUpstreamFormatChanged() {
        val period = delegate as MediaPeriod
        period.handler.post(PeriodStep(period, 1))
    }

    /**
     * Only "check" is answered: it returns the transport names of the active network. Null
     * capabilities still produce a result, ["none"], because getNetworkTypes accepts null.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        if ("check" == call.method) {
            // The delegate is another bridge that wraps the ConnectivityManager.
            val connectivityManager = (delegate as DeviceBridge).delegate as ConnectivityManager
            val networkTypes = getNetworkTypes(
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            )
            result.success(networkTypes)
        } else {
            result.notImplemented()
        }
    }

    @Throws(IOException::class)
    override fun createAdapter(configuration: CodecConfiguration): CodecAdapter {
        val sdkInt = Util.SDK_INT
        // The asynchronous adapter is used on 31 and above. From 28 to 30 it is used only with a
        // non-null context that reports that system feature. Everything else, including below 23,
        // falls back to DefaultFactory(28).
        if (sdkInt >= Build.VERSION_CODES.M) {
            var useAsynchronous = true
            if (sdkInt < Build.VERSION_CODES.S) {
                // The cast is to a nullable Context, so a null delegate falls back to the default
                // adapter instead of throwing.
                val context = delegate as Context?
                if (context == null || sdkInt < Build.VERSION_CODES.P
                    || !context.packageManager.hasSystemFeature("com.amazon.hardware.tv_screen")
                ) {
                    useAsynchronous = false
                }
            }
            if (useAsynchronous) {
                // The track type comes from the format's sample MIME type and is used both for the
                // log text and for the asynchronous factory.
                val trackType = MimeTypes.getTrackType(configuration.format.sampleMimeType)
                MediaLog.info(
                    "DMCodecAdapterFactory",
                    "Creating an asynchronous MediaCodec adapter for track type " + Util.getTrackTypeString(trackType)
                )
                return AsynchronousAdapterFactory(trackType).createAdapter(configuration)
            }
        }
        return DefaultFactory(28).createAdapter(configuration)
    }

    /**
     * Sends one pen point twice, with fields separated by "@#" in the order label, id, x, y,
     * pressure, tilt, time, color, down, size, rank. The message channel gets
     * TextFormat.startBuilder's output with the fields after label appended. The point channel
     * gets "point:" plus all the fields by plain concatenation. The field order appears in both
     * places, so any change must be made in both.
     */
    fun sendPointInfo(coordinateInfo: PenPoint) {
        val activity = delegate as MainActivity
        val channel = activity.messageChannel
        val sb = TextFormat.startBuilder(coordinateInfo.label, "point:", "@#")
        sb.append(coordinateInfo.id)
        sb.append("@#")
        sb.append(coordinateInfo.x)
        sb.append("@#")
        sb.append(coordinateInfo.y)
        sb.append("@#")
        sb.append(coordinateInfo.pressure)
        sb.append("@#")
        sb.append(coordinateInfo.tilt)
        sb.append("@#")
        sb.append(coordinateInfo.time)
        sb.append("@#")
        sb.append(coordinateInfo.color)
        sb.append("@#")
        sb.append(coordinateInfo.down)
        sb.append("@#")
        sb.append(coordinateInfo.size)
        sb.append("@#")
        sb.append(coordinateInfo.rank)
        channel.send(sb.toString(), null)
        val pointChannel = activity.pointChannel
        pointChannel.send(
            "point:" + coordinateInfo.label + "@#" + coordinateInfo.id + "@#" + coordinateInfo.x + "@#" +
                coordinateInfo.y + "@#" + coordinateInfo.pressure + "@#" + coordinateInfo.tilt + "@#" +
                coordinateInfo.time + "@#" + coordinateInfo.color + "@#" + coordinateInfo.down + "@#" +
                coordinateInfo.size + "@#" + coordinateInfo.rank,
            null
        )
    }

    override fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {}

    /**
     * The region value is stored in the error's pressure field. The message is "point err:"
     * followed by the error object's string form, so its text depends on PointError's toString.
     */
    fun sendPointError(errorCode: Int, oidX: Int, oidY: Int, oidRegion: Int) {
        val channel = (delegate as MainActivity).messageChannel
        val errorInfo = PointError()
        errorInfo.code = errorCode
        errorInfo.x = oidX
        errorInfo.y = oidY
        errorInfo.pressure = oidRegion
        channel.send("point err:" + errorInfo, null)
    }

    fun logPenMode(message: String) {
        Log.d((delegate as MainActivity).logTag, "onPenCooordMode: " + message)
    }

    /**
     * Event 1 compares the pen timestamp with the phone clock, so timestamp must be in epoch
     * milliseconds, the unit of currentTimeMillis. A pen 61 s ahead or behind triggers a sync; one
     * 59 s off does not. Event 2 is only logged, and all other event types are ignored.
     */
    fun onPenTimeEvent(eventType: Int, timestamp: Long) {
        val activity = delegate as MainActivity
        if (eventType == 1) {
            val deviceTimeMs = System.currentTimeMillis()
            // Resynchronise the pen clock when it drifts by more than a minute.
            if (Math.abs((timestamp - deviceTimeMs).toDouble()) > 60000.0) {
                BlePenStreamManager.getInstance().sendPenTimeSync(deviceTimeMs)
            }
        } else if (eventType == 2) {
            Log.d(activity.logTag, "onPenTimeOrPenOffTime: " + timestamp)
        }
    }

    fun onPlaybackError(error: PlaybackException?) {
        // Only UnsupportedTransportException errors re-run retryWithOtherTransport(period), and
        // only while usingOtherTransport is false. Every other error, including null, is stored in
        // playbackError.
        val retry = error is UnsupportedTransportException
        val period = delegate as MediaPeriod
        if (retry && !period.usingOtherTransport) {
            MediaPeriod.retryWithOtherTransport(period)
        } else {
            period.playbackError = error
        }
    }

    /**
     * The message is wrapped in a new IOException, with cause chained only when present, and this
     * replaces any earlier session error on the period.
     */
    fun onSessionError(message: String?, cause: IOException?) {
        val error = if (cause == null) IOException(message) else IOException(message, cause)
        (delegate as MediaPeriod).sessionError = error
    }

    /**
     * Only syncNum reaches the channel; a null value gives "sn:null".
     */
    fun sendDeviceVersion(hardVersion: String?, softVersion: String?, syncNum: String?) {
        (delegate as MainActivity).messageChannel.send("sn:" + syncNum, null)
    }

    companion object {

        /**
         * For a network with internet capability, lists transport names in the fixed order wifi,
         * ethernet, vpn, mobile, bluetooth. For example, Wi-Fi with a VPN gives ["wifi", "vpn"].
         * Internet with none of these transports gives ["other"], and null capabilities or no
         * internet capability give ["none"]. The returned list is never empty.
         */
        @JvmStatic
        fun getNetworkTypes(capabilities: NetworkCapabilities?): ArrayList<String> {
            val list = ArrayList<String>()
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // Wi-Fi Aware transport is reported as "wifi" as well.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                ) {
                    list.add("wifi")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    list.add("ethernet")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    list.add("vpn")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    list.add("mobile")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    list.add("bluetooth")
                }
                if (list.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    list.add("other")
                }
                if (list.isEmpty()) {
                    list.add("none")
                }
                return list
            }
            list.add("none")
            return list
        }

        /**
         * Counts full groups by stepping a fill counter. For groupSize 1 or more, filled stays
         * below groupSize, so the final check never adds a group and the result is count divided
         * by groupSize rounded down. For example, countGroups(5, 2) ends with groups 2 and filled
         * 1, returning 2, and a count of 0 or less returns 0. For groupSize 0 or less, every item
         * takes the second branch and the final check adds one, so countGroups(3, 0) returns 4.
         */
        @JvmStatic
        fun countGroups(count: Int, groupSize: Int): Int {
            var filled = 0
            var groups = 0
            for (i in 0 until count) {
                if (++filled == groupSize) {
                    groups++
                    filled = 0
                } else if (filled > groupSize) {
                    groups++
                    filled = 1
                }
            }
            return if (filled + 1 > groupSize) groups + 1 else groups
        }

        // Digits, '#' and '*'.
        @JvmStatic
        fun isDialPadChar(c: Int): Boolean {
            // Takes an Int code, so callers pass a Char's code. ASCII '0' to '9' are 48 to 57, '#'
            // is 35 and '*' is 42.
            return 48 <= c && c <= 57 || c == 35 || c == 42
        }
    }
}
