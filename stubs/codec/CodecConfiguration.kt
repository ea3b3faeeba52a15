// Stand-in for the renamed codec adapter configuration (a media library's internal no registry
// serves under this name): c is the format the codec is set up for.
package codec

class c_2(@JvmField val c: media.p_2)
