package audio

/** The audio attributes a player call carries, as AppHelpers.readAudioAttributes reads them. */
data class AudioSettings(
    val isSpeakerphoneOn: Boolean,
    val stayAwake: Boolean,
    val contentType: Int,
    val usageType: Int,
    val audioFocus: Int,
    val audioMode: Int
)
