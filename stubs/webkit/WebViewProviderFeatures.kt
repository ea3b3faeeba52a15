// Stand-in for a renamed web-view provider interface (androidx.webkit's internals under a name no
// registry serves): the features the provider supports.
package webkit

interface WebViewProviderFeatures {
    fun getWebViewFeatures(): Array<String>
}
