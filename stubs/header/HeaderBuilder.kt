// Stand-in for a renamed builder (a library internal no registry serves under that name): headers
// holds the headers added so far (a HeaderMap of name to value list), created on first use.
package header

class HeaderBuilder(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @JvmField
    var headers: HeaderMap? = null
}
