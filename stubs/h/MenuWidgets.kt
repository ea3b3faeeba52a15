// Stand-ins for renamed menu widget types of an appcompat-like library (no registry serves them
// under these names): the item hover listeners and the presenter that holds a callback.
package h

/** Told when the pointer enters an item. */
interface L_2 {
    fun f(menu: g.j_2, item: g.k_2)
}

/** Told when the pointer leaves an item. */
interface l_2 {
    fun a(menu: g.j_2, item: g.k_2)
}

/** A menu presenter; p is its callback, if any. */
class i_2 {
    @JvmField
    var p: g.o_2? = null
}
