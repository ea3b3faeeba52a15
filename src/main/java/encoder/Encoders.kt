package encoder

import android.media.MediaFormat
import app.util.AppHelpers
import events.EncoderListener
import recorder.RecordConfig

/** The encoder AppHelpers.createEncoder picks: the named device codec, set up with format. */
class CodecEncoder(
    val config: RecordConfig,
    val provider: AppHelpers,
    val format: MediaFormat,
    val listener: EncoderListener,
    val codecName: String
)

/** The encoder AppHelpers.createEncoder returns when its subclass asks for raw output. */
class RawEncoder(
    val config: RecordConfig,
    val provider: AppHelpers,
    val format: MediaFormat,
    val listener: EncoderListener
)
