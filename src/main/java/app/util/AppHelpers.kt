/*
 * Collects standalone helpers: reflection proxies, integer wrapping and overflow checks, lenient
 * string formatting, bitstream field parsing, photo orientation, view and context lookup,
 * error-to-list conversion, message-channel registration for web view APIs, and an abstract base
 * for audio encoders. Most companion functions are independent; the dependencies are
 * readVariableBits on checkedAdd, skipElementInfo on readVariableBits, updateDisplayMetrics on
 * findActivity, and configureFormat on findClosestValue. Subclasses supply the mime type, the
 * starting MediaFormat and the raw-encoder choice. createEncoder then scans device encoders, lets
 * configureFormat adapt the shared format to each candidate, and wraps the first accepted codec.
 * It returns a RawEncoder instead when the subclass asks for one.
 */
package app.util

import analytics.MetricsListener
import analytics.PlayerSessionId
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.metrics.LogSessionId
import android.media.metrics.MediaMetricsManager
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import android.util.Range
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EdgeEffect
import androidx.exifinterface.media.ExifInterface
import audio.AudioSettings
import bits.BitReader
import bits.Checks
import coroutines.ExceptionalCompletion
import coroutines.JobState
import coroutines.TaskScope
import corruption.CorruptionHandler
import edgeeffect.EdgeEffectApi31
import edgeeffect.EdgeEffectLegacy
import embedding.DisplayHost
import embedding.ViewMatcher
import encoder.CodecEncoder
import encoder.RawEncoder
import engine.EngineDisplayHost
import events.EncoderListener
import exif.ExifReader
import files.FileSupplier
import geometry.RectBounds
import insets.InsetsBuilderApi29
import insets.InsetsBuilderApi30
import insets.InsetsBuilderApi34
import insets.InsetsBuilderLegacy
import insets.InsetsSnapshot
import insetsreader.InsetsReader
import app.channel.BinaryMessenger
import app.channel.MessageChannel
import app.channel.MethodCall
import metrics.WindowMetricsCompat
import output.OutputTarget
import parsing.ParseErrors
import pen.BlePenManager
import player.PlayerImpl
import prefs.PreferenceStore
import recorder.RecordConfig
import scope.ScopedCoroutine
import storage.FileStorage
import storage.MigrationRunner
import storage.StorageBackedStore
import storage.StorageFileSupplier
import text.TextFormat
import webview.ApiError
import webview.ClientCertRequestApi
import webview.ClientCertRequestHandler
import webview.DefaultCodec
import webview.FlutterAssetManagerApi
import webview.FlutterAssetManagerHandler
import webview.SslCertificateApi
import webview.SslCertificateHandler
import webview.ViewApi
import webview.ViewHandler
import webview.WebSettingsApi
import webview.WebSettingsHandler
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.Serializable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Subclasses decide the mime type, the starting MediaFormat and whether the raw path is used; the
 * open hooks let them change how sample rate and channel values are written into the format during
 * codec matching.
 */
abstract class AppHelpers {

    companion object {
        @JvmField
        var cachedFlag: Boolean? = null

        /**
         * Builds a dynamic proxy that routes every call on ifaceClass through handler, defined in
         * this class's class loader; ifaceClass must be an interface, as Proxy.newProxyInstance
         * requires, and a null handler yields null instead of a proxy.
         */
        @JvmStatic
        fun createProxy(ifaceClass: Class<*>, handler: InvocationHandler?): Any? {
            if (handler == null) return null
            return ifaceClass.cast(
                Proxy.newProxyInstance(
                    AppHelpers::class.java.classLoader,
                    arrayOf(ifaceClass),
                    handler
                )
            )
        }

        /**
         * Reference equality is tested first, so two nulls count as equal; a null a with a
         * non-null b is false, and otherwise a's own equals decides.
         */
        @JvmStatic
        fun objectsEqual(a: Any?, b: Any?) = a === b || (a != null && a.equals(b))

        @JvmStatic
        fun toUnsigned16(value: Int): Int {
            // Kotlin's % keeps the sign of the dividend, so negative inputs need the correction
            // below: -1 % 65536 is -1, which becomes 65535, while 70000 becomes 4464 directly.
            val unsignedValue = value % 65536
            return if (unsignedValue < 0) {
                unsignedValue + 65536
            } else {
                unsignedValue
            }
        }

        /**
         * Folds the high 32 bits into the low 32 with xor, then truncates, matching Long.hashCode;
         * for example 1L shl 32 gives (2^32 + 1).toInt(), which is 1.
         */
        @JvmStatic
        fun longHashCode(value: Long) = (value xor (value ushr 32)).toInt()

        /**
         * Zero passes; a negative value throws IllegalArgumentException whose message carries both
         * the name and the value.
         */
        @JvmStatic
        fun checkNotNegative(name: String, value: Long) {
            require(value >= 0) { "$name ($value) must be >= 0" }
        }

        @JvmStatic
        fun checkedAdd(a: Int, b: Int): Int {
            val result = a + b
            // The sum is recomputed in Long, where it cannot overflow; any mismatch means the Int
            // sum wrapped. For example, Int.MAX_VALUE + 1 wraps to Int.MIN_VALUE, while the Long
            // sum is 2147483648, so the method throws ArithmeticException.
            if (result.toLong() != a.toLong() + b) {
                throw ArithmeticException(TextFormat.formatPair("overflow: checkedAdd(", a, b, ", ", ")"))
            }
            return result
        }

        // Shifting by 2^14 before truncating rounds negative values down as well
        @JvmStatic
        fun roundToInt(value : Float) = (value + (1 shl 14).toDouble()).toInt() - (1 shl 14)

        /**
         * A null prefix is never matched and a prefix longer than bytes never matches; an empty
         * prefix always matches because none() over no indices is true.
         */
        @JvmStatic
        fun startsWithBytes(bytes: ByteArray, prefix: ByteArray?): Boolean {
            if (prefix == null) return false
            if (bytes.size < prefix.size) return false
            return prefix.indices.none { bytes[it] != prefix[it] }
        }

        /**
         * An IntArray is widened element by element into a new LongArray, and a LongArray is
         * returned as the same instance; any other Serializable, including null, yields null.
         */
        @JvmStatic
        fun toLongArray(byteStringKey: Serializable?): LongArray? = when (byteStringKey) {
            is IntArray -> LongArray(byteStringKey.size) { byteStringKey[it].toLong() }
            is LongArray -> byteStringKey
            else -> null
        }

        @JvmStatic
        fun toUpperSnakeCase(value: String): String {
            // Inserts an underscore before each uppercase letter that follows some character.
            // Matches do not overlap, so "fooBar" becomes "foo_Bar" but "ABC" becomes "A_BC".
            val separated = Regex("(.)(\\p{Upper})").replace(value, "\$1_\$2")
            // Single spaces between two characters become underscores, then Locale.ROOT uppercases
            // without the device locale's special cases. For example, "fooBar baz" ends as
            // "FOO_BAR_BAZ".
            return Regex("(.) (.)").replace(separated, "\$1_\$2").uppercase(Locale.ROOT)
        }

        @JvmStatic
        fun formatMessage(template: String, vararg args: Any?): String {
            // Every argument is turned into text before formatting; a null argument becomes "null"
            // through Kotlin's nullable toString. When toString throws, the argument is replaced
            // by a marker holding its class name and identity hash, and the exception is logged at
            // WARNING instead of propagating.
            val safeArgs = args.map { arg ->
                try {
                    arg.toString()
                } catch (e: Exception) {
                    val originalToString = "${arg!!.javaClass.name}@${Integer.toHexString(System.identityHashCode(arg))}"
                    Logger.getLogger("com.google.common.base.Strings").log(
                        Level.WARNING, "Exception during lenientFormat for $originalToString", e
                    )
                    "<$originalToString threw ${e.javaClass.name}>"
                }
            }.toTypedArray()

            // Reserves the template length plus 16 characters per argument as a starting capacity;
            // the builder still grows if the arguments are longer.
            val builder = StringBuilder(template.length + 16 * safeArgs.size)
            var templateStart = 0
            var i = 0
            // Fills each %s in order with the next argument and stops when either the arguments or
            // the placeholders run out. Placeholders left without an argument stay in the text
            // literally, so ("%s %s", "x") gives "x %s".
            while (i < safeArgs.size) {
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) break
                builder.append(template, templateStart, placeholderStart)
                builder.append(safeArgs[i++])
                templateStart = placeholderStart + 2 // "%s".length
            }
            builder.append(template, templateStart, template.length)

            // Arguments without a placeholder are not dropped but appended in square brackets, so
            // ("a %s b", 1, 2, 3) gives "a 1 b [2, 3]".
            if (i < safeArgs.size) {
                builder.append(" [").append(safeArgs[i++])
                while (i < safeArgs.size) {
                    builder.append(", ").append(safeArgs[i++])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        /**
         * On API 31 and later the current stretch distance is read from the EdgeEffect; older
         * versions have no such value and always report 0.
         */
        @JvmStatic
        fun getEdgeDistance(edge: EdgeEffect): Float = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            EdgeEffectApi31.getDistance(edge)
        } else {
            0f
        }

        /**
         * On API 31 and later the method returns whatever onPullDistance reports. Older versions
         * apply the pull through EdgeEffectLegacy and always return deltaDistance unchanged.
         */
        @JvmStatic
        fun pullEdge(edge: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return EdgeEffectApi31.onPullDistance(edge, deltaDistance, displacement)
            } else {
                EdgeEffectLegacy.onPull(edge, deltaDistance, displacement)
            }
            return deltaDistance
        }

        @JvmStatic
        fun replaceSpan(spannable: SpannableStringBuilder, style: Any, from: Int, to: Int) {
            // getSpans returns every span of the style's class overlapping from..to; the check
            // narrows that to spans covering exactly that range with EXCLUSIVE_EXCLUSIVE flags.
            // Only those are removed, so repeated calls do not stack identical spans, while spans
            // with other bounds or flags stay.
            spannable.getSpans(from, to, style.javaClass).forEach {
                if (spannable.getSpanStart(it) == from && spannable.getSpanEnd(it) == to &&
                    spannable.getSpanFlags(it) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                ) {
                    spannable.removeSpan(it)
                }
            }
            spannable.setSpan(style, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decodeOrientedBitmap(imageData: ByteArray, size: Int): Bitmap {
            // Only the first size bytes are decoded; when BitmapFactory cannot decode them, a
            // malformed-data error is thrown instead of returning null.
            val bitmap = BitmapFactory.decodeByteArray(imageData, 0, size, null)
                ?: throw ParseErrors.malformed("Could not decode image data", IllegalStateException())

            val exifInterface = ByteArrayInputStream(imageData).use { ExifReader(it) }
            val orientationAttribute = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)
            // Orientation 1 is the EXIF default and means no rotation; it is kept when the tag is
            // missing or its value cannot be parsed as a number.
            var orientation = ExifInterface.ORIENTATION_NORMAL
            if (orientationAttribute != null) {
                try {
                    orientation = orientationAttribute.getIntValue(exifInterface.byteOrder)
                } catch (e: NumberFormatException) {
                    // keep the default orientation
                }
            }
            // Maps EXIF orientation codes to a clockwise rotation, for example 6 to 90 degrees.
            // Codes that also imply mirroring share the angle of their neighbour, and no flip is
            // applied.
            val rotationAngle = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
                ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_270 -> 270
                ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90
                else -> 0
            }

            // For 90 and 270 degrees the new bitmap has width and height swapped; when no rotation
            // is needed, the decoded bitmap itself is returned.
            return if (rotationAngle != 0) {
                val matrix = Matrix().apply { postRotate(rotationAngle.toFloat()) }
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            } else {
                bitmap
            }
        }

        /**
         * Walks the tree depth-first in pre-order, testing a parent before its children, and
         * returns at the first match; a null view counts as no match.
         */
        @JvmStatic
        fun anyViewMatches(view: View?, predicate: ViewMatcher): Boolean {
            if (view == null) return false
            if (predicate.matches(view)) return true
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    if (anyViewMatches(view.getChildAt(i), predicate)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Follows the ContextWrapper chain through baseContext until an Activity appears. An
         * Application context, for example, unwraps to a base context that is neither an Activity
         * nor a wrapper, so the result is null.
         */
        @JvmStatic
        fun findActivity(context: Context?): Activity? =
            when (context) {
                null -> null
                is Activity -> context
                is ContextWrapper -> findActivity(context.baseContext)
                else -> null
            }

        /**
         * Produces a three-element list: the simple class name, toString(), and one string joining
         * the cause with the full stack trace.
         */
        @JvmStatic
        fun wrapThrowable(throwable: Throwable) = listOf(
            throwable.javaClass.simpleName,
            throwable.toString(),
            "Cause: ${throwable.cause}, Stacktrace: ${Log.getStackTraceString(throwable)}"
        )

        /**
         * An ApiError keeps its own code, message and details as the three entries; any other
         * Throwable is described exactly as wrapThrowable does it.
         */
        @JvmStatic
        fun wrapException(error: Throwable) = when (error) {
            is ApiError -> listOf(error.code, error.errorMessage, error.details)
            else -> listOf(
                error.javaClass.simpleName,
                error.toString(),
                "Cause: ${error.cause}, Stacktrace: ${Log.getStackTraceString(error)}"
            )
        }

        /**
         * Same three parts as wrapThrowable, except that toString() comes first and the simple
         * class name second, and the result is a mutable ArrayList.
         */
        @JvmStatic
        fun describeThrowableList(throwable: Throwable) = arrayListOf(
            throwable.toString(),
            throwable.javaClass.simpleName,
            "Cause: ${throwable.cause}, Stacktrace: ${Log.getStackTraceString(throwable)}"
        )

        @JvmStatic
        fun runCoroutineBlock(
            completion: ScopedCoroutine,
            receiver: ScopedCoroutine,
            block: Function2<ScopedCoroutine, ScopedCoroutine, Any?>
        ): Any? {
            // Runs the block synchronously with receiver and completion as its arguments. A throw
            // is captured as an ExceptionalCompletion result, so it goes through the same
            // completion path as a normal value.
            val result = try {
                block.invoke(receiver, completion)
            } catch (error: Throwable) {
                ExceptionalCompletion(error, false)
            }
            // A suspended block will finish later through completion, so the marker is passed
            // straight up and nothing is completed here.
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            val resumed = completion.makeCompletingOnce(result)
            // If the job must still wait for children, the caller sees a suspension; an
            // exceptional state rethrows its stored cause, and any other state is unboxed into the
            // plain result.
            return when (resumed) {
                JobState.COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                is ExceptionalCompletion -> throw (resumed.cause)
                else -> JobState.unboxState(resumed)
            }
        }

        // Reads a value split over up to three fields; an all-ones field means the next field follows
        @JvmStatic
        fun readVariableBits(bits: BitReader, firstWidth: Int, secondWidth: Int, thirdWidth: Int): Int {
            // Each width must be at most 31 so that 1 shl width stays a positive Int.
            Checks.checkArgument(Math.max(Math.max(firstWidth, secondWidth), thirdWidth) <= 31)
            // A first field that is all ones acts as an escape into the second field. With widths
            // 5, 8 and 16, a first field of 31 and second of 10 give 41; if the second field is
            // also 255, a third field of 1000 gives 31 + 255 + 1000 = 1286.
            val firstMax = (1 shl firstWidth) - 1
            val secondMax = (1 shl secondWidth) - 1
            // Fails early if the largest encodable value does not fit into an int
            checkedAdd(checkedAdd(firstMax, secondMax), 1 shl thirdWidth)
            // -1 means the reader ran short before a field; any fields already read stay consumed,
            // so the reader position is not restored.
            if (bits.bitsLeft() < firstWidth) {
                return -1
            }
            var value = bits.readBits(firstWidth)
            if (value == firstMax) {
                if (bits.bitsLeft() < secondWidth) {
                    return -1
                }
                val second = bits.readBits(secondWidth)
                value += second
                if (second == secondMax) {
                    if (bits.bitsLeft() < thirdWidth) {
                        return -1
                    }
                    value += bits.readBits(thirdWidth)
                }
            }
            return value
        }

        @JvmStatic
        fun skipFlaggedFields(bits: BitReader) {
            // Skips fixed 3-bit and 8-bit fields, then reads both flags before either optional
            // field, so the optional 5-bit and 6-bit fields follow the two flags in that order.
            // The total consumed ranges from 13 to 24 bits.
            bits.skipBits(3)
            bits.skipBits(8)
            val firstFlag = bits.readBit()
            val secondFlag = bits.readBit()
            if (firstFlag) {
                bits.skipBits(5)
            }
            if (secondFlag) {
                bits.skipBits(6)
            }
        }

        @JvmStatic
        fun skipElementInfo(bits: BitReader) {
            // Mode 0 consumes only a fixed 6-bit field. For every other mode an element count
            // follows, and for mode 3 nothing beyond that count is consumed.
            val mode = bits.readBits(2)
            var valueWidth = 6
            if (mode == 0) {
                bits.skipBits(6)
                return
            }
            var prefixWidth = 5
            // The count uses the escape-coded layout with widths 5, 8 and 16, plus one. If the
            // reader runs short, -1 from readVariableBits makes the count 0, so no element is
            // skipped.
            val count = readVariableBits(bits, 5, 8, 16) + 1
            if (mode == 1) {
                bits.skipBits(count * 7)
            } else if (mode == 2) {
                // The wide flag selects the field sizes: wide uses a 7-bit prefix, an 8-bit value
                // and multiplier 1; narrow uses a 5-bit prefix, a 6-bit value and multiplier 5.
                val wide = bits.readBit()
                val multiplier = if (wide) 1 else 5
                if (wide) {
                    prefixWidth = 7
                }
                if (wide) {
                    valueWidth = 8
                }
                var index = 0
                while (index < count) {
                    val value: Int
                    // A set leading bit means a fixed 7-bit element whose value counts as 0.
                    if (bits.readBit()) {
                        bits.skipBits(7)
                        value = 0
                    } else {
                        // Because && short-circuits, the prefix field is read only when the 2-bit
                        // selector is 3, and an extra bit follows only if that prefix is nonzero.
                        if (bits.readBits(2) == 3 && bits.readBits(prefixWidth) * multiplier != 0) {
                            bits.skipBit()
                        }
                        // In narrow mode a field of 36 yields 36 * 5 = 180. Values 0 and 180 skip
                        // the extra bit that other values carry.
                        value = bits.readBits(valueWidth) * multiplier
                        if (value != 0 && value != 180) {
                            bits.skipBit()
                        }
                        bits.skipBit()
                    }
                    // For values other than 0 and 180 one more flag bit is read; when it is set,
                    // index advances twice, so that element accounts for two entries of the count.
                    if (value != 0 && value != 180 && bits.readBit()) {
                        index++
                    }
                    index++
                }
            }
        }

        /**
         * Registers one channel per WebSettings method name on binaryMessenger. All channels share
         * the codec from api's registrar, or DefaultCodec(0) when api or its codec is null. When
         * api is null, every channel gets a null handler.
         */
        @JvmStatic
        fun setUpWebSettings(binaryMessenger: BinaryMessenger, api: WebSettingsApi?) {
            val codec = api?.registrar?.getCodec() ?: DefaultCodec(0)
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDomStorageEnabled",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 0)
            })
            // The integers passed to handlers are paired with channel names, not with their
            // position in this list; here 15 and 16 sit between 0 and 1. Keep each name with its
            // number when editing.
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptCanOpenWindowsAutomatically",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 15)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportMultipleWindows",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 16)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 1)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUserAgentString",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 2)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMediaPlaybackRequiresUserGesture",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 3)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportZoom",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 4)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setLoadWithOverviewMode",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 5)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUseWideViewPort",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 6)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDisplayZoomControls",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 7)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setBuiltInZoomControls",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 8)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowFileAccess",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 9)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowContentAccess",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 10)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setGeolocationEnabled",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 11)
            })

            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setTextZoom",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 12)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.getUserAgentString",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 13)
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMixedContentMode",
                codec,
                null
            ).setMessageHandler(api?.let { settingsApi ->
                WebSettingsHandler(settingsApi, 14)
            })
        }

        /**
         * Same registration pattern for six View channels, each with a fresh ViewHandler numbered
         * 0 to 5; a null api gives every channel a null handler.
         */
        @JvmStatic
        fun setUpView(binaryMessenger: BinaryMessenger, api: ViewApi?) {
            val codec = api?.registrar?.getCodec() ?: DefaultCodec(0)
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.scrollTo",
                codec,
                null
            ).setMessageHandler(api?.let { viewApi ->
                ViewHandler(
                    viewApi,
                    0
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.scrollBy",
                codec,
                null
            ).setMessageHandler(api?.let { viewApi ->
                ViewHandler(
                    viewApi,
                    1
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.getScrollPosition",
                codec,
                null
            ).setMessageHandler(api?.let { viewApi ->
                ViewHandler(
                    viewApi,
                    2
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setVerticalScrollBarEnabled",
                codec,
                null
            ).setMessageHandler(api?.let { viewApi ->
                ViewHandler(
                    viewApi,
                    3
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setHorizontalScrollBarEnabled",
                codec,
                null
            ).setMessageHandler(api?.let { viewApi ->
                ViewHandler(
                    viewApi,
                    4
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setOverScrollMode",
                codec,
                null
            ).setMessageHandler(api?.let { viewApi ->
                ViewHandler(
                    viewApi,
                    5
                )
            })
        }

        /**
         * Registers the three asset-manager channels, numbered 0 to 2, using the codec lookup
         * shared by the other setUp functions.
         */
        @JvmStatic
        fun setUpFlutterAssetManager(binaryMessenger: BinaryMessenger, api: FlutterAssetManagerApi?) {
            val codec = api?.registrar?.getCodec() ?: DefaultCodec(0)
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.instance",
                codec,
                null
            ).setMessageHandler(api?.let { FlutterAssetManagerHandler(it, 0) })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.list",
                codec,
                null
            ).setMessageHandler(api?.let { FlutterAssetManagerHandler(it, 1) })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.getAssetFilePathByName",
                codec,
                null
            ).setMessageHandler(api?.let { FlutterAssetManagerHandler(it, 2) })
        }

        /**
         * Registers the cancel, ignore and proceed channels for client certificate requests,
         * numbered 0 to 2; a null api gives each channel a null handler.
         */
        @JvmStatic
        fun setUpClientCertRequest(binaryMessenger: BinaryMessenger, api: ClientCertRequestApi?) {
            val codec = api?.registrar?.getCodec() ?: DefaultCodec(0)
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.cancel",
                codec,
                null
            ).setMessageHandler(api?.let { requestApi ->
                ClientCertRequestHandler(
                    requestApi,
                    0
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.ignore",
                codec,
                null
            ).setMessageHandler(api?.let { requestApi ->
                ClientCertRequestHandler(
                    requestApi,
                    1
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.proceed",
                codec,
                null
            ).setMessageHandler(api?.let { requestApi ->
                ClientCertRequestHandler(
                    requestApi,
                    2
                )
            })
        }

        /**
         * Registers five certificate query channels, numbered 0 to 4, all using the same codec and
         * a fresh handler each.
         */
        @JvmStatic
        fun setUpSslCertificate(binaryMessenger: BinaryMessenger, api: SslCertificateApi?) {
            val codec = api?.registrar?.getCodec() ?: DefaultCodec(0)
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedBy",
                codec,
                null
            ).setMessageHandler(api?.let { certificateApi ->
                SslCertificateHandler(
                    certificateApi,
                    0
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedTo",
                codec,
                null
            ).setMessageHandler(api?.let { certificateApi ->
                SslCertificateHandler(
                    certificateApi,
                    1
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotAfterMsSinceEpoch",
                codec,
                null
            ).setMessageHandler(api?.let { certificateApi ->
                SslCertificateHandler(
                    certificateApi,
                    2
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotBeforeMsSinceEpoch",
                codec,
                null
            ).setMessageHandler(api?.let { certificateApi ->
                SslCertificateHandler(
                    certificateApi,
                    3
                )
            })
            MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getX509Certificate",
                codec,
                null
            ).setMessageHandler(api?.let { certificateApi -> SslCertificateHandler(certificateApi, 4) })
        }

        @JvmStatic
        fun findClosestValue(target: Int, candidates: IntArray): Int {
            // candidates must be non-empty; an empty array throws at index 0.
            var closestIndex = 0
            var minDiff = Math.abs(candidates[0] - target)

            for (i in 1 until candidates.count()) {
                val diff = Math.abs(candidates[i] - target)
                // Only a strictly smaller distance replaces the current best, so ties keep the
                // earlier candidate. With target 46000 and candidates [44000, 48000], both are
                // 2000 away and 44000 wins.
                if (diff < minDiff) {
                    minDiff = diff
                    closestIndex = i
                }
            }

            // Logs only when the returned value differs from the request, listing all candidates
            // and the chosen one.
            if (target != candidates[closestIndex]) {
                Log.d("AppHelpers", "Available values: ${candidates.toList()}")
                Log.d("AppHelpers", "Adjusted to: ${candidates[closestIndex]}")
            }

            return candidates[closestIndex]
        }

        @JvmStatic
        fun readAudioAttributes(call: MethodCall): AudioSettings {
            // All six arguments are required and are checked in this order, so the first missing
            // or null one is named in the IllegalStateException; a value of the wrong type fails
            // the cast with ClassCastException instead.
            val isSpeakerphoneOn = call.argument("isSpeakerphoneOn") as Boolean?
                ?: throw IllegalStateException("isSpeakerphoneOn is required")
            val stayAwake = call.argument("stayAwake") as Boolean?
                ?: throw IllegalStateException("stayAwake is required")
            val contentType = call.argument("contentType") as Int?
                ?: throw IllegalStateException("contentType is required")
            val usageType = call.argument("usageType") as Int?
                ?: throw IllegalStateException("usageType is required")
            val audioFocus = call.argument("audioFocus") as Int?
                ?: throw IllegalStateException("audioFocus is required")
            val audioMode = call.argument("audioMode") as Int?
                ?: throw IllegalStateException("audioMode is required")

            return AudioSettings(
                isSpeakerphoneOn,
                stayAwake,
                contentType,
                usageType,
                audioFocus,
                audioMode
            )
        }

        @JvmStatic
        fun createMetricsSession(
            context: Context,
            player: PlayerImpl,
            addListener: Boolean,
            playerId: String
        ): PlayerSessionId {
            var metricsListener: MetricsListener? = null
            // getSystemService returns null where the media metrics service is unavailable;
            // otherwise a new playback session is created and wrapped in a MetricsListener.
            context.getSystemService(Context.MEDIA_METRICS_SERVICE)?.let {
                metricsListener = MetricsListener(
                    context,
                    (it as MediaMetricsManager).createPlaybackSession()
                )
            }

            if (metricsListener == null) {
                Checks.warn(
                    "ExoPlayerImpl",
                    "MediaMetricsService unavailable."
                )
                // Without the service, the player still gets a session id, LOG_SESSION_ID_NONE,
                // paired with playerId.
                return PlayerSessionId(LogSessionId.LOG_SESSION_ID_NONE, playerId)
            } else {
                // The listener joins the player's analytics collector only when addListener is
                // true; in either case the id of the new playback session is returned.
                if (addListener) {
                    player.analyticsCollector.listeners.add(metricsListener!!)
                }
                return PlayerSessionId(metricsListener!!.playbackSession.sessionId, playerId)
            }
        }

        @JvmStatic
        fun resolveNamedItems(
            playerManager: BlePenManager?,
            deviceNames: Array<String>?,
            devicesMap: Map<String, BlePenManager?>?
        ): BlePenManager? {
            // Without an existing manager: no names gives null, one name returns the map entry
            // directly (possibly null), and several names are merged into a new manager; an empty
            // names array falls through to returning null.
            if (playerManager == null) {
                if (deviceNames == null) return null
                if (deviceNames.size == 1) {
                    return devicesMap!![deviceNames[0]]
                }
                if (deviceNames.size > 1) {
                    val newManager = BlePenManager()
                    for (name in deviceNames) {
                        val device = devicesMap!![name]
                        newManager.merge(device)
                    }
                    return newManager
                }
            } else {
                // With an existing manager, every named entry is merged into it and that same
                // manager is returned. devicesMap must be non-null whenever at least one name is
                // given, or !! throws.
                if (deviceNames != null && deviceNames.size == 1) {
                    val device = devicesMap!![deviceNames[0]]
                    playerManager.merge(device)
                } else if (deviceNames != null && deviceNames.size > 1) {
                    for (name in deviceNames) {
                        val device = devicesMap!![name]
                        playerManager.merge(device)
                    }
                }
            }
            return playerManager
        }

        @JvmStatic
        fun createDataStore(
            migrations: List<Any?>,
            scope: TaskScope,
            produceFile: FileSupplier
        ): PreferenceStore {
            // Builds the chain from file storage through a store that runs the given migrations as
            // initializers on scope. That store is wrapped in a PreferenceStore, which is wrapped
            // in a second PreferenceStore, and the outer one is returned.
            val storage = FileStorage(StorageFileSupplier(1, produceFile))
            val corruptionHandler = CorruptionHandler(0)
            val initializers = listOf(MigrationRunner(migrations, null))
            val store = StorageBackedStore(storage, initializers, corruptionHandler, scope)
            val preferenceStore = PreferenceStore(store)
            return PreferenceStore(preferenceStore)
        }

        @JvmStatic
        fun updateDisplayMetrics(context: Context, displayHost: DisplayHost) {
            // Returns without updating anything when the context does not lead to an Activity.
            val activity = findActivity(context) ?: return
            val sdkInt = Build.VERSION.SDK_INT
            val bounds: Rect
            // API 30 and later read the maximum window bounds; older versions build a rectangle
            // from the display's real size with its origin at 0,0.
            if (sdkInt >= Build.VERSION_CODES.R) {
                bounds = activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
            } else {
                val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = windowManager.defaultDisplay
                val size = WindowMetricsCompat.getRealSize(display)
                bounds = Rect(0, 0, size.x, size.y)
            }
            val insets: InsetsSnapshot
            if (sdkInt >= Build.VERSION_CODES.R) {
                if (sdkInt < Build.VERSION_CODES.R) {
                    throw Exception("Incompatible SDK version")
                }
                insets = InsetsReader.instance.read(activity)
            } else {
                insets = (if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) InsetsBuilderApi34()
                else if (sdkInt >= Build.VERSION_CODES.R) InsetsBuilderApi30()
                else if (sdkInt >= Build.VERSION_CODES.Q) InsetsBuilderApi29()
                else InsetsBuilderLegacy()).build()
            }
            // Only the width and height of these bounds and the density of the original context
            // are passed on. displayHost must be an EngineDisplayHost, or the cast throws
            // ClassCastException.
            val windowBounds = RectBounds(bounds)
            val width = windowBounds.toRect().width().toFloat()
            val height = windowBounds.toRect().height().toFloat()
            val density = context.resources.displayMetrics.density
            (displayHost as EngineDisplayHost).jni.updateDisplayMetrics(0, width, height, density)
        }
    }

    /**
     * Used by createEncoder to query each codec's capabilities; a codec that does not support this
     * type is passed over.
     */
    abstract fun getMimeType(): String
    /**
     * When true, createEncoder skips the codec scan entirely and returns a RawEncoder.
     */
    abstract fun usesRawEncoder(): Boolean

    @Throws(IOException::class, IllegalAccessException::class)
    abstract fun loadSource(applicationContext: String): OutputTarget
    /**
     * Produces the format that createEncoder starts from; configureFormat may change it in place.
     */
    abstract fun createMediaFormat(config: RecordConfig): MediaFormat

    /**
     * Hook used by configureFormat after the sample rate has been snapped to a supported value.
     */
    open fun setSampleRate(format: MediaFormat, sampleRate: Int) {
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
    }


    /**
     * configureFormat passes a channel count chosen by findClosestValue; overrides decide how that
     * count is written into the format.
     */
    open fun setChannelMask(format: MediaFormat, channelCount: Int) {
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount)
    }

    open fun configureFormat(
        capabilities: MediaCodecInfo.CodecCapabilities,
        config: RecordConfig,
        format: MediaFormat
    ): Boolean {
        // A format the codec already supports is accepted untouched. Otherwise it is edited in
        // place, and because createEncoder reuses one format for every candidate, edits made for a
        // rejected codec carry over to the next.
        if (!capabilities.isFormatSupported(format)) {
            val range: Range<Int> = capabilities.audioCapabilities.bitrateRange
            var setBitrate = config.bitRate
            // Clamps the bitrate into the codec's range; a requested 320000 with a range of 8000
            // to 256000 becomes 256000.
            if (range.lower > setBitrate) {
                setBitrate = range.lower
            } else if (range.upper < setBitrate) {
                setBitrate = range.upper
            }
            format.setInteger(MediaFormat.KEY_BIT_RATE, setBitrate)
            // A null list means the codec gives no discrete sample rates, and the requested rate
            // is then left as it is.
            if (capabilities.audioCapabilities.supportedSampleRates != null) {
                val supportedSampleRates =
                    capabilities.audioCapabilities.supportedSampleRates

                setSampleRate(
                    format,
                    findClosestValue(
                        config.sampleRate,
                        supportedSampleRates
                    )
                )
            }

            // Only two channel counts are offered, mono and the codec's maximum. A request for 2
            // with a maximum of 6 gives distances 1 and 4, so mono is chosen.
            val channelCountList =
                intArrayOf(1, capabilities.audioCapabilities.maxInputChannelCount)

            setChannelMask(
                format,
                findClosestValue(config.numChannels, channelCountList)
            )
            // The answer comes from re-checking the adjusted format; the adjustments stay in
            // format even when the check fails.
            return capabilities.isFormatSupported(format)
        }
        return true
    }

    @Throws(Exception::class)
    open fun createEncoder(
        config: RecordConfig,
        listener: EncoderListener
    ): Pair<Any, MediaFormat> {
        val format = createMediaFormat(config)
        var codecName: String? = null
        if (!usesRawEncoder()) {
            // Takes the first encoder, in list order, whose capabilities accept the mime type and
            // whose adjusted format is supported.
            for (mediaCodecInfo in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                if (mediaCodecInfo != null && mediaCodecInfo.isEncoder) {
                    try {
                        val capabilities = mediaCodecInfo.getCapabilitiesForType(getMimeType())
                        if (capabilities != null && configureFormat(
                                capabilities,
                                config,
                                format
                            )
                        ) {
                            codecName = mediaCodecInfo.name
                            break
                        }
                    } catch (e: IllegalArgumentException) {
                        // unsupported mimetype
                    }
                }
            }
            // Failing to match any codec is an error that reports the format as last adjusted.
            if (codecName == null) {
                throw Exception("No codec found for given config $format. You should try with other values.")
            }
            // Returns the encoder together with the format it was configured with, including any
            // changes configureFormat made.
            return Pair(
                CodecEncoder(
                    config,
                    this,
                    format,
                    listener,
                    codecName
                ), format
            )
        } else {
            return Pair(
                RawEncoder(
                    config,
                    this,
                    format,
                    listener
                ), format
            )
        }
    }
}
