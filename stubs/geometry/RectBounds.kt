// Stand-in for the window library's renamed bounds type.
package geometry

import android.graphics.Rect

class RectBounds(private val rect: Rect) {
    fun toRect() = Rect(rect)
}
