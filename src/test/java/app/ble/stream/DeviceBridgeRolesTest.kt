/*
 * Exercises DeviceBridge, whose constructors pick a role from the collaborator they are given. The
 * roles tested are a network-check method-call handler, an RTSP request header builder, a
 * profile-install callback, WebView boundary-interface views, a MediaCodec adapter factory, a
 * manifest parser, media-period and load-scheduler loader callbacks, and menu hover and presenter
 * callbacks. Each test wraps a real or proxied collaborator in a bridge, calls the bridge, and
 * checks what changed on the collaborator, what was replied or what was logged. Robolectric
 * shadows supply network capabilities, captured logs, the SDK level, package features and the main
 * looper's clock.
 */
package app.ble.stream

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities as Caps
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import app.channel.FlutterMessenger
import app.channel.MethodCall
import app.channel.MethodChannel
import codec.AsynchronousAdapterFactory
import codec.CodecConfiguration
import codec.DefaultFactory
import java.io.IOException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.BindException
import java.time.Duration
import loader.LoadInputStream
import loader.Loader
import manifests.Manifest
import media.Format
import media.ParserException
import media.SharedState
import menus.CascadingPopup
import menus.MenuBuilder
import menus.MenuInfo
import menus.MenuItem
import menus.MenuPresenter
import menus.PresenterCallback
import menus.SubMenu
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.xmlpull.v1.XmlPullParserException
import playback.LoadScheduler
import rtsp.DataLoadable
import rtsp.LoaderWrapper
import rtsp.MediaPeriod
import rtsp.PeriodStep
import rtsp.UnsupportedTransportException

@RunWith(RobolectricTestRunner::class)
class DeviceBridgeRolesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val loadable = DataLoadable(DataLoadable.Track(Uri.parse("rtsp://example.com/track")))

    /**
     * Builds a dynamic proxy of interface T that answers every call with the lambda's result,
     * given the invoked Method and its argument array, so boundary interfaces can be faked without
     * implementations.
     */
    private inline fun <reified T> proxy(crossinline answer: (Method, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m, a) } as T

    /**
     * Latest entry Robolectric captured under the tag; List.last() throws NoSuchElementException
     * if nothing was logged under it.
     */
    private fun lastLog(tag: String) = ShadowLog.getLogsForTag(tag).last()

    /**
     * Advances the paused main looper's clock by the given milliseconds and runs only messages due
     * by then, which is how the hover delay is probed to the millisecond.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun checkAnswersActiveNetworkTypes() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val messenger = FlutterMessenger()
        // The channel's handler is a bridge around a second bridge that holds the
        // ConnectivityManager, so every reply below passes through both.
        MethodChannel(messenger, "net").setMethodCallHandler(DeviceBridge(0, DeviceBridge(0, manager)))
        // Installs capabilities on the active network unless transports is null, delivers one call
        // and returns the reply; "none yet" survives only if the reply callback never ran.
        fun answer(method: String, transports: List<Int>?, internet: Boolean = true): Any? {
            if (transports != null) shadowOf(manager).setNetworkCapabilities(manager.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { caps ->
                    transports.forEach { shadowOf(caps).addTransportType(it) }
                    if (internet) shadowOf(caps).addCapability(Caps.NET_CAPABILITY_INTERNET)
                })
            var reply: Any? = "none yet"
            messenger.deliver("net", MethodCall(method, null)) { reply = it }
            return reply
        }
        // Two transports come back as one inner list, with wifi before vpn although VPN was added
        // first.
        assertEquals(listOf(listOf("wifi", "vpn")), answer("check", listOf(Caps.TRANSPORT_VPN, Caps.TRANSPORT_WIFI)))
        assertEquals(listOf(listOf("mobile")), answer("check", listOf(Caps.TRANSPORT_CELLULAR)))
        // A transport without a name of its own, LoWPAN here, is reported as "other".
        assertEquals(listOf(listOf("other")), answer("check", listOf(Caps.TRANSPORT_LOWPAN)))
        // Wifi without the internet capability counts as no usable network.
        assertEquals(listOf(listOf("none")), answer("check", listOf(Caps.TRANSPORT_WIFI), internet = false))
        // A method name other than "check" is answered with a null reply.
        assertNull(answer("scan", null))
        shadowOf(manager).setDefaultNetworkActive(false)
        assertEquals(listOf(listOf("none")), answer("check", null))
    }

    @Test
    fun headerBuilderKeepsOrderAndSkipsLinesWithoutColon() {
        // Arguments are user agent, session id and CSeq number; the trailing space of the agent
        // does not survive into the header.
        val bridge = DeviceBridge("agent ", "s1", 3)
        // Transport occurs twice and its values merge in order; "Name:" gives an empty value; the
        // line without a colon is dropped; values are trimmed but keep inner colons such as "a:b".
        bridge.addHeaderLines(listOf("Transport: a:b", "Name:", "no colon", "Transport:  c "))
        val headers = bridge.build().headers
        // The fixed headers come first as User-Agent, CSeq, Session, followed by the added ones in
        // first-seen order.
        assertEquals(listOf("User-Agent", "CSeq", "Session", "Transport", "Name"), headers.keys.toList())
        assertEquals(listOf(listOf("agent"), listOf("3"), listOf("s1"), listOf("a:b", "c"), listOf("")),
            headers.values.toList())
        // A null session leaves the Session header out altogether.
        assertEquals(listOf("User-Agent", "CSeq"), DeviceBridge("a", null, 1).build().headers.keys.toList())
    }

    @Test
    fun profileInstallResultIsLoggedAndSetOnReceiver() {
        val receiver = ProfileInstallReceiver()
        // BroadcastReceiver.setResultCode writes into the pending result, so one must be in place
        // when the receiver is not inside onReceive.
        receiver.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0)
        val bridge = DeviceBridge(0, receiver)
        // Code 1 with no error is logged at DEBUG under its constant name; code 7 with an
        // IOException is logged at ERROR with the throwable; unknown code 9 logs an empty message.
        // The receiver's result code follows each call.
        bridge.onResultReceived(1, null)
        assertEquals(1, receiver.resultCode)
        assertEquals(Log.DEBUG to "RESULT_INSTALL_SUCCESS", lastLog("ProfileInstaller").let { it.type to it.msg })
        val error = IOException("disk")
        bridge.onResultReceived(7, error)
        assertEquals(7, receiver.resultCode)
        val log = lastLog("ProfileInstaller")
        assertEquals(listOf(Log.ERROR, "RESULT_IO_EXCEPTION", error), listOf(log.type, log.msg, log.throwable))
        bridge.onResultReceived(9, null)
        assertEquals(9 to "", receiver.resultCode to lastLog("ProfileInstaller").msg)
        // Diagnostic codes are logged under their constant names as well.
        bridge.onDiagnosticReceived(ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED, null)
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", lastLog("ProfileInstaller").msg)
    }

    @Test
    fun webViewProviderObjectsAreSeenThroughBoundaryInterfaces() {
        // statics answers each call with the method name, converter with the method name plus the
        // argument count, so the assertions show which boundary method was reached.
        val statics = java.lang.reflect.InvocationHandler { _, m, _ -> m.name }
        val converter = java.lang.reflect.InvocationHandler { _, m, a -> m.name + a!!.size }
        // The factory proxy returns plain InvocationHandlers, and the calls below reach them only
        // if the bridge wraps each one as its typed boundary interface.
        val bridge = DeviceBridge(0, proxy<WebViewProviderFactoryBoundaryInterface> { m, _ ->
            when (m.name) {
                "getSupportedFeatures" -> arrayOf("PROXY_OVERRIDE")
                "getStatics" -> statics
                else -> converter
            }
        })
        assertArrayEquals(arrayOf("PROXY_OVERRIDE"), bridge.getWebViewFeatures())
        assertEquals("getVariationsHeader", bridge.getStatics().variationsHeader)
        // One argument was passed, hence the trailing 1 in "convertWebResourceError1".
        assertEquals("convertWebResourceError1", bridge.getWebkitToCompatConverter().convertWebResourceError(statics))
        val calls = mutableListOf<Any?>()
        // Settings calls reach the boundary object under the same method name with the same
        // argument.
        DeviceBridge(0, proxy<WebSettingsBoundaryInterface> { m, a -> calls += m.name to a!![0]; null })
            .setPaymentRequestEnabled(true)
        assertEquals(listOf("setPaymentRequestEnabled" to true), calls)
    }

    @Test
    fun codecAdapterIsAsynchronousFromSdk31OrOnTvFrom28() {
        val configuration = CodecConfiguration(Format("video/avc"))
        val sdk = Build.VERSION.SDK_INT
        // Sets SDK_INT for a single createAdapter call and restores it in finally, so later
        // assertions and tests see the real level even if the call throws.
        fun adapter(level: Int, context: Context?) = try {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
            DeviceBridge(0, context).createAdapter(configuration)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // At level 31 the asynchronous adapter is chosen even with no context, and the log line
        // names the track type as video.
        assertEquals(2, (adapter(31, null) as AsynchronousAdapterFactory.Adapter).trackType)
        assertEquals("Creating an asynchronous MediaCodec adapter for track type video",
            lastLog("DMCodecAdapterFactory").msg)
        // Below 31 the asynchronous adapter needs a context whose package manager reports the TV
        // screen feature and a level of at least 28. Level 30 without the feature, 30 with a null
        // context, and 27 or 22 all get the default adapter.
        assertTrue(adapter(30, context) is DefaultFactory.Adapter)
        shadowOf(context.packageManager).setSystemFeature("com.amazon.hardware.tv_screen", true)
        assertTrue(adapter(28, context) is AsynchronousAdapterFactory.Adapter)
        assertTrue(adapter(30, null) is DefaultFactory.Adapter)
        assertTrue(adapter(27, context) is DefaultFactory.Adapter)
        assertTrue(adapter(22, context) is DefaultFactory.Adapter)
    }

    @Test
    fun countGroupsAndDialPadChars() {
        // Only whole groups count: 5 by 2 gives 2, 6 by 3 gives 2, and 0 by 4 gives 0.
        assertEquals(listOf(2, 2, 0), listOf(DeviceBridge.countGroups(5, 2), DeviceBridge.countGroups(6, 3),
            DeviceBridge.countGroups(0, 4)))
        // Digits, '#' and '*' are dial-pad characters; '+' and letters are not.
        assertEquals(listOf(true, true, true, true, false, false), "09#*+a".map { DeviceBridge.isDialPadChar(it.code) })
    }

    @Test
    fun manifestIsParsedForItsUriAndMalformedXmlFails() {
        // A well-formed manifest yields the source uri as a string and the name of the root
        // element.
        val bridge = DeviceBridge(15)
        val uri = Uri.parse("https://example.com/live.mpd")
        val manifest = bridge.parse(uri, LoadInputStream("<MPD><Period/></MPD>".byteInputStream())) as Manifest
        assertEquals(uri.toString() to "MPD", manifest.uri to manifest.root)
        // A mismatched closing tag surfaces as ParserException, with the XmlPullParserException
        // kept as its cause.
        val error = assertThrows(ParserException::class.java) { bridge.parse(uri, LoadInputStream("<MPD><Period></MPD>".byteInputStream())) }
        assertTrue(error.cause is XmlPullParserException)
    }

    @Test
    fun periodLoadCompletionTellsFirstWrapperOrRestarts() {
        val period = MediaPeriod(Handler(Looper.getMainLooper()))
        val bridge = DeviceBridge(9, period)
        // Three wrappers: the first holds a separately built loadable for the same track, and the
        // other two hold the very loadable that will complete.
        period.loaderWrappers.addAll(listOf(DataLoadable(loadable.track), loadable, loadable).map { LoaderWrapper(LoaderWrapper.LoadInfo(it)) })
        // With nothing buffered yet, a completed load switches the period to the other transport.
        bridge.onLoadCompleted(loadable, 0, 0)
        assertTrue(period.usingOtherTransport)
        period.bufferedPositionUs = 10
        // Once a position is buffered, completion cancels only the first wrapper holding this
        // exact loadable, passing over the same-track copy and the later duplicate, and sets the
        // session state to 1.
        bridge.onLoadCompleted(loadable, 0, 0)
        assertEquals(listOf(false, true, false), period.loaderWrappers.map { it.canceled })
        assertEquals(1, period.session.state)
    }

    @Test
    fun periodLoadErrorsAreStoredOrRetried() {
        val period = MediaPeriod(Handler(Looper.getMainLooper()))
        val bridge = DeviceBridge(9, period)
        val error = IOException("lost")
        // Before the period is prepared, a load error is kept as the session error and is not
        // retried.
        assertSame(Loader.DONT_RETRY, bridge.onLoadError(loadable, 0, 0, error, 1))
        assertSame(error, period.sessionError)
        period.prepared = true
        // An IOException caused by BindException gets RETRY for error counts 0, 1 and 2 and
        // DONT_RETRY at count 3, and giving up this way sets no playback error.
        val bind = IOException(BindException())
        assertEquals(List(3) { Loader.RETRY } + Loader.DONT_RETRY, List(4) { bridge.onLoadError(loadable, 0, 0, bind, it) })
        assertNull(period.playbackError)
        // After prepare, any other error stops loading and becomes a playback error whose message
        // is the track uri and whose cause is the original error.
        assertSame(Loader.DONT_RETRY, bridge.onLoadError(loadable, 0, 0, error, 1))
        assertEquals("rtsp://example.com/track" to error, period.playbackError!!.message to period.playbackError!!.cause)

        // The first UnsupportedTransportException switches transport instead of being stored; a
        // second one, raised on the other transport, is stored; null clears the stored error.
        bridge.onPlaybackError(UnsupportedTransportException("udp"))
        assertTrue(period.usingOtherTransport)
        val unsupported = UnsupportedTransportException("udp")
        bridge.onPlaybackError(unsupported)
        assertSame(unsupported, period.playbackError)
        bridge.onPlaybackError(null)
        assertNull(period.playbackError)
        // Session errors carry the given message, with the cause attached only when one is passed.
        bridge.onSessionError("timeline", null)
        assertEquals("timeline" to null, period.sessionError!!.message to period.sessionError!!.cause)
        bridge.onSessionError("timeline", error)
        assertSame(error, period.sessionError!!.cause)
    }

    @Test
    fun formatChangePostsPeriodStepToItsHandler() {
        // Handler.post ends in sendMessageAtTime, so overriding it captures each posted callback
        // without running it.
        val posted = mutableListOf<Runnable>()
        val period = MediaPeriod(object : Handler(Looper.getMainLooper()) {
            override fun sendMessageAtTime(msg: Message, uptimeMillis: Long) = posted.add(msg.callback)
        })
        DeviceBridge(9, period).onUpstreamFormatChanged()
        // Exactly one PeriodStep is posted, tied to the period with kind 1.
        val step = posted.single() as PeriodStep
        assertEquals(period to 1, step.period to step.kind)
    }

    @Test
    fun schedulerLoadCompletesUnderFlagOrGetsError() {
        val scheduler = LoadScheduler()
        val bridge = DeviceBridge(3, scheduler)
        // SharedState.flag is global, so each case sets it explicitly. With it false, completion
        // is refused and the scheduler records an error caused by ConcurrentModificationException.
        SharedState.flag = false
        bridge.onLoadCompleted(loadable, 0, 0)
        assertFalse(scheduler.completed)
        assertTrue(scheduler.errors.error!!.cause is ConcurrentModificationException)
        SharedState.flag = true
        bridge.onLoadCompleted(loadable, 0, 0)
        assertTrue(scheduler.completed)
        val error = IOException()
        // A load error on the scheduler is stored as it is and answered with DONT_RETRY.
        assertSame(Loader.DONT_RETRY, bridge.onLoadError(loadable, 0, 0, error, 1))
        assertSame(error, scheduler.errors.error)
    }

    /**
     * Counts close calls instead of closing, so a test can tell which menu a hover step or
     * presenter callback closed.
     */
    class Menu : MenuBuilder() {
        var closed = 0

        override fun close(closeAllMenus: Boolean) {
            closed++
        }
    }

    @Test
    fun hoverPostsNextMenuStepWithMenuTokenAndExitCancelsIt() {
        val popup = CascadingPopup(Handler(Looper.getMainLooper()))
        val first = Menu()
        val next = Menu()
        // Two showing menus: hovering an item of the first schedules closing the one shown after
        // it.
        popup.showingMenus.addAll(listOf(MenuInfo(first), MenuInfo(next)))
        val bridge = DeviceBridge(0, popup)
        val item = MenuItem()
        var earlier = false
        // onItemHoverEnter first clears everything pending on the hover handler, so this earlier
        // runnable never runs.
        popup.hoverHandler.post { earlier = true }
        bridge.onItemHoverEnter(first, item)
        // The step is delayed by 200 ms: at 199 ms nothing has closed, and at 200 ms the next menu
        // closes.
        idle(199)
        assertEquals(false to 0, earlier to next.closed)
        idle(1)
        assertEquals(1, next.closed)
        bridge.onItemHoverEnter(first, item)
        // Hover exit removes the pending step through its menu token, so the next menu is not
        // closed a second time.
        bridge.onItemHoverExit(first, item)
        idle(300)
        assertEquals(1, next.closed)
        // A menu that is not among the showing ones gets no step, and no message with what 0 is
        // left queued.
        bridge.onItemHoverEnter(Menu(), item)
        assertFalse(popup.hoverHandler.hasMessages(0))
    }

    @Test
    fun presenterCallbacksCloseOrForward() {
        val presenter = MenuPresenter()
        val bridge = DeviceBridge(0, presenter)
        val root = Menu()
        val subMenu = SubMenu(SubMenu(root))
        // With no callback set, opening a submenu answers false, and closing the nested submenu
        // climbs two levels to the root and closes it once.
        assertFalse(bridge.onOpenSubMenu(subMenu))
        bridge.onCloseMenu(subMenu, true)
        assertEquals(1, root.closed)
        val calls = mutableListOf<Any?>()
        // Once a callback is set, the close and open calls are forwarded to it. Closing the root
        // itself does not close it again, and a null submenu is refused with false without
        // reaching the callback.
        presenter.callback = object : PresenterCallback {
            override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
                calls += menu to allMenusAreClosing
            }

            override fun onOpenSubMenu(subMenu: SubMenu?) = calls.add(subMenu)
        }
        bridge.onCloseMenu(root, false)
        assertTrue(bridge.onOpenSubMenu(subMenu))
        assertFalse(bridge.onOpenSubMenu(null))
        assertEquals(listOf(root to false, subMenu), calls)
        assertEquals(1, root.closed)
    }
}
