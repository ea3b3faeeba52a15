// Stand-ins for androidx.core's per-version EdgeEffectCompat internals (private there); the public
// EdgeEffectCompat does the work.
package edgeeffect

import android.widget.EdgeEffect
import androidx.core.widget.EdgeEffectCompat

object EdgeEffectApi31 {
    @JvmStatic
    fun getDistance(edge: EdgeEffect): Float = EdgeEffectCompat.getDistance(edge)

    @JvmStatic
    fun onPullDistance(edge: EdgeEffect, deltaDistance: Float, displacement: Float): Float =
        EdgeEffectCompat.onPullDistance(edge, deltaDistance, displacement)
}

object EdgeEffectLegacy {
    @JvmStatic
    fun onPull(edge: EdgeEffect, deltaDistance: Float, displacement: Float) =
        EdgeEffectCompat.onPull(edge, deltaDistance, displacement)
}
