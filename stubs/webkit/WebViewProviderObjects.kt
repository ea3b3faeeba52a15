// Stand-in for a renamed web-view provider interface (androidx.webkit's internals under a name no
// registry serves): the provider's objects seen through the boundary interfaces.
package webkit

import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

interface WebViewProviderObjects {
    fun getStatics(): StaticsBoundaryInterface

    fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface
}
