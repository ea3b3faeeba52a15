// Stand-in for a renamed builder (a library internal no registry serves under this name): m holds
// the headers added so far (an header.v_2 of name to value list), created on first use.
package header

class m_2(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @JvmField
    var m: Any? = null
}
