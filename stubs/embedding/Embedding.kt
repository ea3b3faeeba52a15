// Stand-ins for the Flutter embedding's view predicate and the host that takes display metrics.
package embedding

import android.view.View

fun interface ViewMatcher {
    fun matches(view: View): Boolean
}

interface DisplayHost
