// Stand-ins for renamed menu widget types of an appcompat-like library (no registry serves them
// under these names): the item hover listeners and the presenter that holds a callback.
package menus

/** Told when the pointer enters an item. */
interface L_2 {
    fun f(menu: j_2, item: k_2)
}

/** Told when the pointer leaves an item. */
interface l_2 {
    fun a(menu: j_2, item: k_2)
}

/** A menu presenter; p is its callback, if any. */
class i_2 {
    @JvmField
    var p: o_2? = null
}
