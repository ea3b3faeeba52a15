// Stand-in for the window library's renamed insets reader: an activity's current window insets.
package insetsreader

import android.app.Activity
import androidx.annotation.RequiresApi
import androidx.core.view.WindowInsetsCompat
import insets.InsetsSnapshot

class InsetsReader {
    @RequiresApi(30)
    fun read(activity: Activity): InsetsSnapshot =
        WindowInsetsCompat.toWindowInsetsCompat(activity.windowManager.currentWindowMetrics.windowInsets)

    companion object {
        @JvmField
        val instance = InsetsReader()
    }
}
