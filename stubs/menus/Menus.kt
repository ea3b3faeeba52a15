// Stand-ins for renamed menu types of an appcompat-like library (no registry serves them under
// these names): menus, items, sub-menus, the cascading popup with its hover steps, and the
// presenter callback.
package menus

import android.os.Handler

/** A menu; a plain menu is its own root and has nothing to close. */
open class j_2 {
    /** The root menu. */
    open fun j(): j_2 = this

    /** Closes the menu. */
    open fun c(closeAllMenus: Boolean) {}
}

/** A menu item. */
class k_2

/** A sub-menu of the menu v. */
class t_2(@JvmField val v: j_2) : j_2() {
    override fun j(): j_2 = v.j()
}

/** Told when a menu closes (b) or a sub-menu opens (h). */
interface o_2 {
    fun b(menu: j_2, allMenusAreClosing: Boolean)

    fun h(subMenu: t_2?): Boolean
}

/** One showing menu of a cascading popup. */
class f_2(@JvmField val b: j_2)

/** A cascading popup: q runs the hover steps, s holds the showing menus (f_2) in order. */
class g_2(@JvmField val q: Handler) {
    @JvmField
    val s = ArrayList<Any?>()
}

/** The hover step posted for an item: it closes the menu shown after the hovered one. */
class e_2(
    @JvmField val listener: Any,
    @JvmField val nextInfo: f_2?,
    @JvmField val item: k_2,
    @JvmField val menu: j_2
) : Runnable {
    override fun run() {
        nextInfo?.b?.c(false)
    }
}
