package recorder

/** What a recording asks of its encoder. */
class RecordConfig(val bitRate: Int, val sampleRate: Int, val numChannels: Int)
