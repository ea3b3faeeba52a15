// Stand-in for a renamed media library listener (no registry serves it under that name): told
// when the upstream format changes.
package media

interface UpstreamFormatListener {
    fun onUpstreamFormatChanged()
}
