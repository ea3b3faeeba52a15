// Stand-in for the window library's renamed metrics helper for versions before API 30.
package metrics

import android.graphics.Point
import android.view.Display

object WindowMetricsCompat {
    @JvmStatic
    fun getRealSize(display: Display): Point = Point().also { display.getRealSize(it) }
}
