// Stand-in for a renamed media library listener (no registry serves it under this name): told
// when the upstream format changes.
package j0

interface c_2 {
    fun o()
}
