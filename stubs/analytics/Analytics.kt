// Stand-ins for the media player library's renamed analytics types: the metrics listener that
// holds a platform playback session, and the session id handed to a player.
package analytics

import android.content.Context
import android.media.metrics.LogSessionId
import android.media.metrics.PlaybackSession

class MetricsListener(val context: Context, val playbackSession: PlaybackSession)

class PlayerSessionId(val logSessionId: LogSessionId, val playerName: String)
