// Stand-in for the renamed codec adapter configuration (a media library's internal no registry
// serves under that name): format is the format the codec is set up for.
package codec

class CodecConfiguration(@JvmField val format: media.Format)
