// Stand-in for the media player library's renamed player: its analytics collector and the
// listeners that join it.
package player

import analytics.MetricsListener

class PlayerImpl {
    val analyticsCollector = AnalyticsCollector()

    class AnalyticsCollector {
        val listeners = ArrayList<MetricsListener>()
    }
}
