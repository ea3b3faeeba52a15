package playback

/** What a player does when its media completes: STOP stops playback, LOOP keeps playing. */
enum class ReleaseMode {
    STOP,
    LOOP
}
