// Stand-in for the renamed boundary cast of androidx.webkit (no registry serves it under this
// name): it shows an invocation handler from the provider through a boundary interface, as the
// real org.chromium.support_lib_boundary does.
package Y2

import java.lang.reflect.InvocationHandler
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

object a {
    @JvmStatic
    fun h(boundaryInterface: Class<*>, handler: InvocationHandler?): Any? =
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(boundaryInterface, handler)
}
