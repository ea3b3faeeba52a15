package webview

import android.graphics.Point
import android.net.http.SslCertificate
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebSettings
import java.security.PrivateKey
import java.security.cert.X509Certificate

/** Gives the web view APIs the codec their channels share. */
interface ApiRegistrar {
    fun getCodec(): Any?
}

/** An error an API method throws to send its own code, message and details back. */
class ApiError(val code: String, val errorMessage: String?, val details: Any?) : RuntimeException(errorMessage)

/** The WebSettings methods the Dart side calls, each on the settings instance it passes first. */
interface WebSettingsApi {
    val registrar: ApiRegistrar?
    fun setDomStorageEnabled(settings: WebSettings, flag: Boolean)
    fun setJavaScriptCanOpenWindowsAutomatically(settings: WebSettings, flag: Boolean)
    fun setSupportMultipleWindows(settings: WebSettings, support: Boolean)
    fun setJavaScriptEnabled(settings: WebSettings, flag: Boolean)
    fun setUserAgentString(settings: WebSettings, userAgentString: String?)
    fun setMediaPlaybackRequiresUserGesture(settings: WebSettings, require: Boolean)
    fun setSupportZoom(settings: WebSettings, support: Boolean)
    fun setLoadWithOverviewMode(settings: WebSettings, overview: Boolean)
    fun setUseWideViewPort(settings: WebSettings, use: Boolean)
    fun setDisplayZoomControls(settings: WebSettings, enabled: Boolean)
    fun setBuiltInZoomControls(settings: WebSettings, enabled: Boolean)
    fun setAllowFileAccess(settings: WebSettings, enabled: Boolean)
    fun setAllowContentAccess(settings: WebSettings, enabled: Boolean)
    fun setGeolocationEnabled(settings: WebSettings, enabled: Boolean)
    fun setTextZoom(settings: WebSettings, textZoom: Long)
    fun getUserAgentString(settings: WebSettings): String
    fun setMixedContentMode(settings: WebSettings, mode: Long)
}

/** The View methods the Dart side calls. */
interface ViewApi {
    val registrar: ApiRegistrar?
    fun scrollTo(view: View, x: Long, y: Long)
    fun scrollBy(view: View, x: Long, y: Long)
    fun getScrollPosition(view: View): Point
    fun setVerticalScrollBarEnabled(view: View, enabled: Boolean)
    fun setHorizontalScrollBarEnabled(view: View, enabled: Boolean)
    fun setOverScrollMode(view: View, mode: Long)
}

/** The asset manager the Dart side reads Flutter assets through. */
interface FlutterAssetManagerApi {
    val registrar: ApiRegistrar?
    fun instance(): Any
    fun list(manager: Any, path: String): List<String>
    fun getAssetFilePathByName(manager: Any, name: String): String
}

/** The answers to a client certificate request. */
interface ClientCertRequestApi {
    val registrar: ApiRegistrar?
    fun cancel(request: ClientCertRequest)
    fun ignore(request: ClientCertRequest)
    fun proceed(request: ClientCertRequest, privateKey: PrivateKey, chain: List<X509Certificate>)
}

/** The certificate fields the Dart side reads. */
interface SslCertificateApi {
    val registrar: ApiRegistrar?
    fun getIssuedBy(certificate: SslCertificate): SslCertificate.DName?
    fun getIssuedTo(certificate: SslCertificate): SslCertificate.DName?
    fun getValidNotAfterMsSinceEpoch(certificate: SslCertificate): Long?
    fun getValidNotBeforeMsSinceEpoch(certificate: SslCertificate): Long?
    fun getX509Certificate(certificate: SslCertificate): X509Certificate?
}
