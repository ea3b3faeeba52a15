/*
 * Tests the static helpers in AppHelpers: number, byte, text and bit-field utilities, EXIF-aware
 * bitmap decoding, view, context and edge-effect helpers, error-to-list conversion, WebView
 * channel setups, audio argument parsing, encoder choice, metrics sessions, named-item merging,
 * data-store creation and a coroutine block runner. It also covers the abstract encoder base
 * through the AacRecorder subclass. Most tests call a helper and assert on its result; the channel
 * test registers handlers on a FlutterMessenger and drives every API method through them.
 * Robolectric supplies native graphics, a shadowed codec list, a stretching edge effect and a
 * sized activity window.
 */
package app.util

import analytics.PlayerSessionId
import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.metrics.LogSessionId
import android.net.http.SslCertificate
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebView
import android.widget.EdgeEffect
import android.widget.FrameLayout
import androidx.exifinterface.media.ExifInterface
import app.channel.BinaryMessenger
import app.channel.FlutterMessenger
import app.channel.MethodCall
import audio.AudioSettings
import bits.BitReader
import coroutines.TaskScope
import encoder.CodecEncoder
import encoder.RawEncoder
import engine.EngineDisplayHost
import events.EncoderListener
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.InvocationHandler
import java.util.Date
import javax.imageio.ImageIO
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowEdgeEffect
import org.robolectric.shadows.ShadowMediaCodecList
import output.OutputTarget
import parsing.ParseErrors
import pen.BlePenManager
import player.PlayerImpl
import prefs.PreferenceStore
import recorder.RecordConfig
import scope.ScopedCoroutine
import storage.StorageBackedStore
import webview.ApiError
import webview.ClientCertRequestApi
import webview.FlutterAssetManagerApi
import webview.SslCertificateApi
import webview.ViewApi
import webview.WebSettingsApi

@RunWith(RobolectricTestRunner::class)
class AppHelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The caller's part: an AAC encoder base. */
    class AacRecorder(private val raw: Boolean) : AppHelpers() {
        override fun getMimeType() = MediaFormat.MIMETYPE_AUDIO_AAC
        override fun usesRawEncoder() = raw
        override fun loadSource(applicationContext: String) = object : OutputTarget {}
        // The bitrate is taken from the config as given; createEncoder may later lower it and
        // adjust sample rate and channel count to suit a codec.
        override fun createMediaFormat(config: RecordConfig): MediaFormat =
            MediaFormat.createAudioFormat(getMimeType(), config.sampleRate, config.numChannels)
                .apply { setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate) }
    }

    // A reader over the bits written as 0s and 1s (spaces ignored), zero-padded to whole bytes.
    private fun reader(bits: String) = BitReader(
        bits.replace(" ", "").chunked(8).map { it.padEnd(8, '0').toInt(2).toByte() }.toByteArray()
    )

    @Test
    fun integerAndByteHelpers() {
        // Only the low 16 bits are kept: -1 becomes 65535, and 70000 - 65536 = 4464.
        assertEquals(65535, AppHelpers.toUnsigned16(-1))
        assertEquals(4464, AppHelpers.toUnsigned16(70000))
        // The high and low words are folded together, so 1 shl 32 hashes to 1.
        assertEquals(1, AppHelpers.longHashCode(1L shl 32))
        AppHelpers.checkNotNegative("size", 0)
        // The message shows the name, the bad value in parentheses and the bound.
        assertEquals("size (-1) must be >= 0",
            assertThrows(IllegalArgumentException::class.java) { AppHelpers.checkNotNegative("size", -1) }.message)
        // Negative sums pass; an int overflow throws ArithmeticException naming both operands.
        assertEquals(-5, AppHelpers.checkedAdd(-2, -3))
        assertEquals("overflow: checkedAdd(2147483647, 1)",
            assertThrows(ArithmeticException::class.java) { AppHelpers.checkedAdd(Int.MAX_VALUE, 1) }.message)
        // Both cases come out as rounding down: -1.5 gives -2 and 2.7 gives 2.
        assertEquals(-2, AppHelpers.roundToInt(-1.5f))
        assertEquals(2, AppHelpers.roundToInt(2.7f))
        // An empty prefix matches; a prefix longer than the array, a differing byte or a null
        // prefix does not.
        assertTrue(AppHelpers.startsWithBytes(byteArrayOf(1, 2, 3), byteArrayOf(1, 2)))
        assertTrue(AppHelpers.startsWithBytes(byteArrayOf(1), byteArrayOf()))
        assertFalse(AppHelpers.startsWithBytes(byteArrayOf(1, 2), byteArrayOf(1, 3)))
        assertFalse(AppHelpers.startsWithBytes(byteArrayOf(1), byteArrayOf(1, 2)))
        assertFalse(AppHelpers.startsWithBytes(byteArrayOf(1), null))
        // An IntArray is widened element by element, a LongArray comes back as the same instance,
        // and any other type gives null.
        assertArrayEquals(longArrayOf(-1, 7), AppHelpers.toLongArray(intArrayOf(-1, 7)))
        val longs = longArrayOf(3)
        assertSame(longs, AppHelpers.toLongArray(longs))
        assertNull(AppHelpers.toLongArray("3"))
        // Equality is null-safe and compares by value, not identity.
        assertTrue(AppHelpers.objectsEqual(null, null))
        assertFalse(AppHelpers.objectsEqual(null, "a"))
        assertTrue(AppHelpers.objectsEqual("a", String(charArrayOf('a'))))
        // A null handler gives no proxy; otherwise each interface call goes to the handler with
        // its Method.
        assertNull(AppHelpers.createProxy(Runnable::class.java, null))
        val calls = mutableListOf<String>()
        (AppHelpers.createProxy(Runnable::class.java) { _, method, _ -> calls += method.name; null } as Runnable).run()
        assertEquals(listOf("run"), calls)
    }

    @Test
    fun textHelpers() {
        // Words split at capitals and spaces, but a run of capitals is not split at every letter:
        // "ABC" gives "A_BC".
        assertEquals("FOO_BAR_BAZ", AppHelpers.toUpperSnakeCase("fooBar baz"))
        assertEquals("A_BC", AppHelpers.toUpperSnakeCase("ABC"))
        // Placeholders are filled in order; surplus arguments are appended in brackets, and a
        // missing one leaves its %s in place.
        assertEquals("a 1 b [2, 3]", AppHelpers.formatMessage("a %s b", 1, 2, 3))
        assertEquals("x %s", AppHelpers.formatMessage("%s %s", "x"))
        // A toString that throws is shown as class name, '@' and hex identity hash, then "threw"
        // and the exception class, instead of failing the format; null prints as "null".
        val throwing = object : Any() {
            override fun toString(): String = throw IllegalStateException()
        }
        val text = AppHelpers.formatMessage("v=%s n=%s", throwing, null)
        assertTrue(text, text.matches(Regex("v=<app\\.util\\.AppHelpersTest\\S+@[0-9a-f]+ threw java\\.lang\\.IllegalStateException> n=null")))

        val spannable = SpannableStringBuilder("hello")
        spannable.setSpan(StyleSpan(Typeface.BOLD), 1, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        repeat(2) { AppHelpers.replaceSpan(spannable, StyleSpan(Typeface.BOLD), 0, 2) }
        assertEquals(3, spannable.getSpans(0, 5, StyleSpan::class.java).size)
    }

    @Test
    fun bitFields() {
        // Widths 5, 8, 16: a plain field, one escape, two escapes, and a reader that runs short.
        assertEquals(3, AppHelpers.readVariableBits(reader("00011"), 5, 8, 16))
        // Five ones escape to the 8-bit field, whose value is added: 31 + 10 = 41.
        assertEquals(41, AppHelpers.readVariableBits(reader("11111 00001010"), 5, 8, 16))
        // Both escapes: 31 + 255 + 1000 = 1286.
        assertEquals(1286, AppHelpers.readVariableBits(reader("11111 11111111 0000001111101000"), 5, 8, 16))
        // The 8-bit field runs past the single byte, so -1 comes back instead of a value.
        assertEquals(-1, AppHelpers.readVariableBits(reader("11111 111"), 5, 8, 16))
        // On a one-byte reader, a first width of 32 throws IllegalArgumentException and three
        // widths of 31 throw ArithmeticException.
        assertThrows(IllegalArgumentException::class.java) { AppHelpers.readVariableBits(reader("0"), 32, 1, 1) }
        assertThrows(ArithmeticException::class.java) { AppHelpers.readVariableBits(reader("0"), 31, 31, 31) }

        // Both flags come before the optional fields; 101 marks where the reader must stand after.
        for (bits in listOf("000 00000000 10 00000", "000 00000000 01 000000")) {
            // One flag brings a 5-bit field and the other a 6-bit field; the bits string serves as
            // the message that names a failing case.
            val bitReader = reader("$bits 101")
            AppHelpers.skipFlaggedFields(bitReader)
            assertEquals(bits, 5, bitReader.readBits(3))
        }
        for (bits in listOf(
            "00 000000",
            "01 00001 00000000000000",
            "11 00000",
            "10 00000 0 1 0000000",
            "10 00000 0 0 11 00001 0 100100 0",
            "10 00001 1 0 00 00000001 0 0 1"
        )) {
            // The marker 101 read as three bits is 5, so a skip that is wrong by even one bit in
            // any branch fails the check.
            val bitReader = reader("$bits 101")
            AppHelpers.skipElementInfo(bitReader)
            assertEquals(bits, 5, bitReader.readBits(3))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun decodeOrientedBitmap() {
        // A 32 x 16 photo, black but for a red 8 x 8 top-left corner.
        val file = File.createTempFile("photo", ".jpg").apply { deleteOnExit() }
        val image = BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = java.awt.Color.RED; fillRect(0, 0, 8, 8) }
        ImageIO.write(image, "jpg", file)
        // JPEG compression blurs colours, so a red channel above 200 is enough to count as red.
        fun redAt(bitmap: Bitmap, x: Int, y: Int) = Color.red(bitmap.getPixel(x, y)) > 200
        // The second argument is the byte count, here the whole file.
        val plain = AppHelpers.decodeOrientedBitmap(file.readBytes(), file.length().toInt())
        assertEquals(listOf(32, 16), listOf(plain.width, plain.height))
        assertTrue(redAt(plain, 4, 4))
        // Orientation 6 turns the photo 90 degrees clockwise: the red corner ends up top right.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val rotated = AppHelpers.decodeOrientedBitmap(file.readBytes(), file.length().toInt())
        assertEquals(listOf(16, 32), listOf(rotated.width, rotated.height))
        // A clockwise turn maps (x, y) to (15 - y, x), so the red block at x 0-7, y 0-7 lands at x
        // 8-15, y 0-7: (12, 4) is red, while (4, 4) and (4, 28) are not.
        assertEquals(listOf(true, false, false), listOf(redAt(rotated, 12, 4), redAt(rotated, 4, 4), redAt(rotated, 4, 28)))

        // With invalid data no longer tolerated, three junk bytes fail to decode and surface as
        // ParseErrors flagged as malformed content.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val error = assertThrows(ParseErrors::class.java) { AppHelpers.decodeOrientedBitmap(byteArrayOf(1, 2, 3), 3) }
        assertTrue(error.contentIsMalformed)
    }

    /** Robolectric turns edge effects off; this lets them stretch as they do on a device. */
    @Implements(EdgeEffect::class)
    class StretchingEdgeEffect : ShadowEdgeEffect() {
        @Implementation
        override fun getCurrentEdgeEffectBehavior() = 1
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [StretchingEdgeEffect::class])
    fun viewsAndContext() {
        // The xhdpi qualifier above gives the activity a density of 2, which the metrics check
        // relies on.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tree = FrameLayout(activity).apply {
            addView(View(activity))
            addView(FrameLayout(activity).apply { addView(View(activity).apply { tag = "leaf" }) })
        }
        // The tagged view sits one group down, so the search descends into children; a null root
        // matches nothing.
        assertTrue(AppHelpers.anyViewMatches(tree) { it.tag == "leaf" })
        assertFalse(AppHelpers.anyViewMatches(tree) { it.tag == "other" })
        assertFalse(AppHelpers.anyViewMatches(null) { true })
        // Nested ContextWrappers are unwrapped until an Activity is found; the application context
        // yields null.
        assertSame(activity, AppHelpers.findActivity(ContextWrapper(ContextWrapper(activity))))
        assertNull(AppHelpers.findActivity(context))

        val edge = EdgeEffect(activity)
        // The returned pull distance is what getEdgeDistance reports afterwards, so with the
        // stretch behaviour a pull leaves a measurable distance.
        val pulled = AppHelpers.pullEdge(edge, 0.5f, 0.5f)
        assertTrue(pulled > 0)
        assertEquals(pulled, AppHelpers.getEdgeDistance(edge), 1e-6f)

        // From the application context, which findActivity maps to null, nothing is copied and the
        // width stays 0. Through a wrapped activity, the maximum window bounds and the density
        // reach the host.
        val host = EngineDisplayHost()
        AppHelpers.updateDisplayMetrics(context, host)
        assertEquals(0f, host.jni.width)
        AppHelpers.updateDisplayMetrics(ContextWrapper(activity), host)
        val bounds = activity.windowManager.maximumWindowMetrics.bounds
        assertEquals(listOf(bounds.width().toFloat(), bounds.height().toFloat(), 2f),
            listOf(host.jni.width, host.jni.height, host.jni.density))
    }

    @Test
    fun errorsToLists() {
        val error = IllegalStateException("bad", RuntimeException("root"))
        // The list is simple class name, toString, then a "Cause: ..., Stacktrace: ..." string.
        val list = AppHelpers.wrapThrowable(error)
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: bad"), list.take(2))
        assertTrue(list[2].startsWith("Cause: java.lang.RuntimeException: root, Stacktrace: java.lang.IllegalStateException: bad"))
        // wrapException matches wrapThrowable for ordinary throwables but turns an ApiError into
        // its code, message and details; describeThrowableList swaps the first two entries.
        assertEquals(list, AppHelpers.wrapException(error))
        assertEquals(listOf("code", "message", 7), AppHelpers.wrapException(ApiError("code", "message", 7)))
        assertEquals(listOf(list[1], list[0], list[2]), AppHelpers.describeThrowableList(error))
    }

    @Test
    fun webViewChannels() {
        val messenger = FlutterMessenger()
        // Minimal ClientCertRequest, so the cert-request API has a concrete instance to take and
        // return.
        val certRequest = object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "host"
            override fun getPort() = 443
            override fun proceed(privateKey: java.security.PrivateKey?, chain: Array<out java.security.cert.X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() {}
        }
        // Instance used for each non-primitive type an API method takes or returns; a type not
        // listed here samples as null.
        val instances = mapOf(
            android.webkit.WebSettings::class.java to WebView(context).settings,
            View::class.java to View(context),
            ClientCertRequest::class.java to certRequest,
            SslCertificate::class.java to @Suppress("DEPRECATION") SslCertificate("to", "by", Date(), Date()),
            Any::class.java to "manager",
            Point::class.java to Point(1, 2),
            List::class.java to listOf<Any>(),
            java.security.PrivateKey::class.java to object : java.security.PrivateKey {
                override fun getAlgorithm() = "none"
                override fun getFormat() = null
                override fun getEncoded() = null
            }
        )
        // Values that change with the place they are drawn for, so that swapped or fixed ones show.
        fun sample(type: Class<*>, place: Int = 0): Any? = when (type.kotlin.javaObjectType) {
            java.lang.Boolean::class.java -> place % 2 == 0
            java.lang.Long::class.java -> 7L + place
            String::class.java -> "text$place"
            else -> instances[type]
        }
        val calls = mutableListOf<List<Any?>>()
        // One handler serves every API proxy. It records the method name with its arguments,
        // throws ApiError for scrollBy, and otherwise returns the sample for the return type;
        // getRegistrar gets null and is not recorded.
        val api = InvocationHandler { _, method, args ->
            if (method.name == "getRegistrar") return@InvocationHandler null
            calls += listOf(method.name) + args.orEmpty()
            if (method.name == "scrollBy") throw ApiError("scroll", "no room", 3)
            sample(method.returnType)
        }
        // Each setup registers one channel handler per method of its API on the messenger; calling
        // it with a null API unregisters them.
        val setUps = mapOf<Class<*>, (BinaryMessenger, Any?) -> Unit>(
            WebSettingsApi::class.java to { m, a -> AppHelpers.setUpWebSettings(m, a as WebSettingsApi?) },
            ViewApi::class.java to { m, a -> AppHelpers.setUpView(m, a as ViewApi?) },
            FlutterAssetManagerApi::class.java to { m, a -> AppHelpers.setUpFlutterAssetManager(m, a as FlutterAssetManagerApi?) },
            ClientCertRequestApi::class.java to { m, a -> AppHelpers.setUpClientCertRequest(m, a as ClientCertRequestApi?) },
            SslCertificateApi::class.java to { m, a -> AppHelpers.setUpSslCertificate(m, a as SslCertificateApi?) }
        )
        var methods = 0
        for ((apiClass, setUp) in setUps) {
            setUp(messenger, AppHelpers.createProxy(apiClass, api))
            for (method in apiClass.declaredMethods.filter { it.name != "getRegistrar" }) {
                methods++
                val args = method.parameterTypes.mapIndexed { place, type -> sample(type, methods + place) }
                // The channel name is the fixed prefix, the API class name without "Api", then the
                // method name.
                val channel = "dev.flutter.pigeon.webview_flutter_android.${apiClass.simpleName.removeSuffix("Api")}.${method.name}"
                var reply: Any? = "none"
                // The assertions that follow expect deliver to have replied before it returns.
                messenger.deliver(channel, args) { reply = it }
                // The proxy must have seen exactly this method with these arguments in this order,
                // which exposes dropped, swapped or fixed arguments.
                assertEquals(channel, listOf(method.name) + args, calls.removeAt(0))
                // A thrown ApiError comes back as its code, message and details; a normal result
                // comes back wrapped in a one-element list.
                val expected = if (method.name == "scrollBy") listOf("scroll", "no room", 3) else listOf(sample(method.returnType))
                assertEquals(channel, expected, reply)
            }
        }
        // 34 methods across the five APIs, each on its own channel.
        assertEquals(34, methods)
        assertEquals(methods, messenger.handlers.size)
        // Unregistering with null APIs must remove every handler added above.
        setUps.values.forEach { it(messenger, null) }
        assertTrue(messenger.handlers.isEmpty())
    }

    @Test
    fun audioHelpers() {
        // 46000 is 2000 from both candidates and the tie keeps the earlier one; 47000 is nearer to
        // 48000.
        assertEquals(44000, AppHelpers.findClosestValue(46000, intArrayOf(44000, 48000)))
        assertEquals(48000, AppHelpers.findClosestValue(47000, intArrayOf(44000, 48000)))
        val args = hashMapOf<String, Any?>(
            "isSpeakerphoneOn" to true, "stayAwake" to false, "contentType" to 1,
            "usageType" to 2, "audioFocus" to 3, "audioMode" to 4
        )
        // The six keys are read into AudioSettings in argument order.
        assertEquals(AudioSettings(true, false, 1, 2, 3, 4), AppHelpers.readAudioAttributes(MethodCall("setAudioContext", args)))
        // audioMode is gone as well, yet the error names usageType, so a key present with a null
        // value counts as missing.
        args.remove("audioMode")
        args["usageType"] = null
        assertEquals("usageType is required",
            assertThrows(IllegalStateException::class.java) { AppHelpers.readAudioAttributes(MethodCall("setAudioContext", args)) }.message)
    }

    @Test
    fun createEncoderPicksTheFirstCodecThatAccepts() {
        // Registers a shadow encoder whose limits come from the format strings: channel ceiling,
        // bitrate range and sample-rate list.
        fun addEncoder(name: String, mime: String, maxChannels: Int, bitrates: String, rates: String) =
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setProfileLevels(arrayOf<CodecProfileLevel>())
                    .setMediaFormat(MediaFormat().apply {
                        setString(MediaFormat.KEY_MIME, mime)
                        setString("max-channel-count", "$maxChannels")
                        setString("bitrate-range", bitrates)
                        setString("sample-rate-ranges", rates)
                    }).build()
            ).build())
        // Its mime type is Opus, not AAC, so it is passed over.
        addEncoder("opus", MediaFormat.MIMETYPE_AUDIO_OPUS, 2, "6000-510000", "48000")
        // Mono only: the format's bitrate, sample rate and channel count are fitted to it, and it is taken.
        addEncoder("mono", MediaFormat.MIMETYPE_AUDIO_AAC, 1, "8000-64000", "8000,48000")
        addEncoder("stereo", MediaFormat.MIMETYPE_AUDIO_AAC, 2, "8000-96000", "48000")
        val listener = object : EncoderListener {}
        // Bitrate 128000, sample rate 44100 and 2 channels, matching what createMediaFormat reads.
        val config = RecordConfig(128000, 44100, 2)

        val (encoder, format) = AacRecorder(false).createEncoder(config, listener)
        assertEquals("mono", (encoder as CodecEncoder).codecName)
        assertSame(format, encoder.format)
        // 128000 is clamped to the mono codec's 64000 ceiling, 44100 moves to 48000 as the nearer
        // listed rate, and 2 channels drop to 1.
        assertEquals(64000, format.getInteger(MediaFormat.KEY_BIT_RATE))
        assertEquals(48000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        assertEquals(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))

        // The raw path keeps the format as built, bitrate included.
        val (raw, rawFormat) = AacRecorder(true).createEncoder(config, listener)
        assertSame(rawFormat, (raw as RawEncoder).format)
        assertEquals(128000, rawFormat.getInteger(MediaFormat.KEY_BIT_RATE))

        // With every codec cleared, the codec path throws with a "No codec found for given config"
        // message.
        ShadowMediaCodecList.reset()
        assertTrue(assertThrows(Exception::class.java) { AacRecorder(false).createEncoder(config, listener) }
            .message!!.startsWith("No codec found for given config"))
    }

    @Test
    fun metricsSessionsAndNamedItems() {
        val player = PlayerImpl()
        // A true flag adds a listener to the player's analytics collector, and the session id
        // comes from that listener's playback session; false adds none.
        val session = AppHelpers.createMetricsSession(context, player, true, "p1")
        assertEquals(player.analyticsCollector.listeners.single().playbackSession.sessionId, session.logSessionId)
        assertEquals("p1", session.playerName)
        AppHelpers.createMetricsSession(context, player, false, "p2")
        assertEquals(1, player.analyticsCollector.listeners.size)
        // Without a metrics service the session id is LOG_SESSION_ID_NONE.
        val noService = object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any? = null
        }
        val none: PlayerSessionId = AppHelpers.createMetricsSession(noService, player, true, "p3")
        assertEquals(LogSessionId.LOG_SESSION_ID_NONE, none.logSessionId)

        val a = BlePenManager()
        val b = BlePenManager()
        val map = mapOf("a" to a, "b" to b)
        // A null or empty name list gives null; one name gives that item; several give a fresh
        // item that merges them in order. With an existing item, every named one, even a single
        // one, is merged into it and it is returned.
        assertNull(AppHelpers.resolveNamedItems(null, null, map))
        assertNull(AppHelpers.resolveNamedItems(null, arrayOf(), map))
        assertSame(a, AppHelpers.resolveNamedItems(null, arrayOf("a"), map))
        assertEquals(listOf(a, b), AppHelpers.resolveNamedItems(null, arrayOf("a", "b"), map)!!.merged)
        val existing = BlePenManager()
        assertSame(existing, AppHelpers.resolveNamedItems(existing, arrayOf("b"), map))
        assertSame(existing, AppHelpers.resolveNamedItems(existing, arrayOf("a", "b"), map))
        assertEquals(listOf(b, a, b), existing.merged)
    }

    @Test
    fun dataStoreAndCoroutineBlock() {
        val file = File("settings.preferences_pb")
        val scope = object : TaskScope {}
        val migrations = listOf<Any?>("migration")
        // Three layers: the outer store delegates to a PreferenceStore, which delegates to a
        // StorageBackedStore that holds the scope, one initializer with the migrations, and
        // storage whose file producer is the lambda.
        val outer = AppHelpers.createDataStore(migrations, scope) { file }
        val store = ((outer.delegate as PreferenceStore).delegate as StorageBackedStore)
        assertSame(scope, store.scope)
        assertSame(migrations, store.initializers.single().migrations)
        assertSame(file, store.storage.produceFile.get())

        // The block receives the receiver and then the completion; a plain result is returned and
        // also stored as the completion's state.
        val completion = ScopedCoroutine()
        val receiver = ScopedCoroutine()
        assertEquals(listOf(receiver, completion), AppHelpers.runCoroutineBlock(completion, receiver) { r, c -> listOf(r, c) })
        assertEquals(listOf(receiver, completion), completion.state)
        // A throwing block rethrows that very exception.
        val error = IllegalStateException("failed")
        assertSame(error, assertThrows(IllegalStateException::class.java) {
            AppHelpers.runCoroutineBlock(ScopedCoroutine(), receiver) { _, _ -> throw error }
        })
        val pending = ScopedCoroutine()
        // COROUTINE_SUSPENDED passes straight through and leaves the state unset.
        assertSame(COROUTINE_SUSPENDED, AppHelpers.runCoroutineBlock(pending, receiver) { _, _ -> COROUTINE_SUSPENDED })
        assertNull(pending.state)
        // With an active child, even a plain result of 1 comes back as COROUTINE_SUSPENDED.
        pending.activeChildren = 1
        assertSame(COROUTINE_SUSPENDED, AppHelpers.runCoroutineBlock(pending, receiver) { _, _ -> 1 })
    }
}
