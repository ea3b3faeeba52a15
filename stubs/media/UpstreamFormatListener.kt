// Stand-in for a renamed media library listener (no registry serves it under this name): told
// when the upstream format changes.
package media

interface c_2 {
    fun o()
}
