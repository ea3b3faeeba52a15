/*
 * Answers numbered channel messages for the web view APIs. Each handler is built with an index
 * that picks one API method; the handler reads that method's arguments from the message list and
 * calls it on the given api. replyWith wraps every call, so each message gets exactly one reply:
 * either the result or the wrapped error. Argument casts run inside that wrapper, so a message of
 * the wrong shape becomes an error reply instead of an exception on the channel.
 */
package webview

import android.net.http.SslCertificate
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebSettings
import app.channel.MessageHandler
import app.channel.Reply
import app.util.AppHelpers
import java.security.PrivateKey
import java.security.cert.X509Certificate

// Replies with the call's result in a one-item list (null for a method without one), or with
// AppHelpers.wrapException's list when it throws.
private fun replyWith(reply: Reply, call: () -> Any?) {
    reply.reply(
        try {
            // A setter returns Unit, which becomes null here, so its reply looks the same as a
            // getter that returned null: both give a list holding null.
            listOf(call().takeUnless { it == Unit })
        } catch (error: Throwable) {
            // Catching Throwable means failed casts, null arguments and unknown indexes are all
            // answered, never left without a reply.
            AppHelpers.wrapException(error)
        }
    )
}

/**
 * Returning Nothing lets this stand as a when branch of any result type. Since the index is fixed
 * at construction, a handler built with an index outside its when answers every message with this
 * error.
 */
private fun unknown(index: Int): Nothing = throw IllegalArgumentException("No method numbered $index")

/** Answers one WebSettings channel: index is the number setUpWebSettings pairs with its name. */
class WebSettingsHandler(private val api: WebSettingsApi, private val index: Int) : MessageHandler {
    override fun onMessage(message: Any?, reply: Reply) = replyWith(reply) {
        // Argument 0 is always the settings instance; argument 1, where it is read, is the value
        // for the chosen method.
        val args = message as List<*>
        val settings = args[0] as WebSettings
        when (index) {
            0 -> api.setDomStorageEnabled(settings, args[1] as Boolean)
            1 -> api.setJavaScriptEnabled(settings, args[1] as Boolean)
            // A null user agent passes this cast and reaches the api as null.
            2 -> api.setUserAgentString(settings, args[1] as String?)
            3 -> api.setMediaPlaybackRequiresUserGesture(settings, args[1] as Boolean)
            4 -> api.setSupportZoom(settings, args[1] as Boolean)
            5 -> api.setLoadWithOverviewMode(settings, args[1] as Boolean)
            6 -> api.setUseWideViewPort(settings, args[1] as Boolean)
            7 -> api.setDisplayZoomControls(settings, args[1] as Boolean)
            8 -> api.setBuiltInZoomControls(settings, args[1] as Boolean)
            9 -> api.setAllowFileAccess(settings, args[1] as Boolean)
            10 -> api.setAllowContentAccess(settings, args[1] as Boolean)
            11 -> api.setGeolocationEnabled(settings, args[1] as Boolean)
            // The number must arrive boxed as a Long: an Int would fail this cast and be replied
            // as an error. The same holds for index 14.
            12 -> api.setTextZoom(settings, args[1] as Long)
            // The only index here with a result: the reply is the user agent string in a one-item
            // list.
            13 -> api.getUserAgentString(settings)
            14 -> api.setMixedContentMode(settings, args[1] as Long)
            15 -> api.setJavaScriptCanOpenWindowsAutomatically(settings, args[1] as Boolean)
            16 -> api.setSupportMultipleWindows(settings, args[1] as Boolean)
            else -> unknown(index)
        }
    }
}

/** Answers one View channel, numbered as in setUpView. */
class ViewHandler(private val api: ViewApi, private val index: Int) : MessageHandler {
    override fun onMessage(message: Any?, reply: Reply) = replyWith(reply) {
        val args = message as List<*>
        val view = args[0] as View
        when (index) {
            // Both coordinates must be Longs, x at argument 1 and y at argument 2.
            0 -> api.scrollTo(view, args[1] as Long, args[2] as Long)
            1 -> api.scrollBy(view, args[1] as Long, args[2] as Long)
            2 -> api.getScrollPosition(view)
            3 -> api.setVerticalScrollBarEnabled(view, args[1] as Boolean)
            4 -> api.setHorizontalScrollBarEnabled(view, args[1] as Boolean)
            5 -> api.setOverScrollMode(view, args[1] as Long)
            else -> unknown(index)
        }
    }
}

/** Answers one asset-manager channel, numbered as in setUpFlutterAssetManager; instance takes no arguments. */
class FlutterAssetManagerHandler(private val api: FlutterAssetManagerApi, private val index: Int) : MessageHandler {
    override fun onMessage(message: Any?, reply: Reply) = replyWith(reply) {
        when (index) {
            // Reads nothing from the message, so the message may be null or any value.
            0 -> api.instance()
            // The manager at argument 0 must not be null; the !! throws otherwise, and the reply
            // carries the error.
            1 -> (message as List<*>).let { api.list(it[0]!!, it[1] as String) }
            2 -> (message as List<*>).let { api.getAssetFilePathByName(it[0]!!, it[1] as String) }
            else -> unknown(index)
        }
    }
}

/** Answers one client certificate request channel, numbered as in setUpClientCertRequest. */
class ClientCertRequestHandler(private val api: ClientCertRequestApi, private val index: Int) : MessageHandler {
    /**
     * The cast of the certificate chain can't check its element type, so a wrong element fails
     * only where proceed uses it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: Reply) = replyWith(reply) {
        val args = message as List<*>
        val request = args[0] as ClientCertRequest
        when (index) {
            0 -> api.cancel(request)
            1 -> api.ignore(request)
            2 -> api.proceed(request, args[1] as PrivateKey, args[2] as List<X509Certificate>)
            else -> unknown(index)
        }
    }
}

/** Answers one certificate channel, numbered as in setUpSslCertificate. */
class SslCertificateHandler(private val api: SslCertificateApi, private val index: Int) : MessageHandler {
    override fun onMessage(message: Any?, reply: Reply) = replyWith(reply) {
        // Only the first argument is read; any further items are ignored.
        val certificate = (message as List<*>)[0] as SslCertificate
        when (index) {
            // A null result replies with a one-item list holding null.
            0 -> api.getIssuedBy(certificate)
            1 -> api.getIssuedTo(certificate)
            2 -> api.getValidNotAfterMsSinceEpoch(certificate)
            3 -> api.getValidNotBeforeMsSinceEpoch(certificate)
            4 -> api.getX509Certificate(certificate)
            else -> unknown(index)
        }
    }
}
