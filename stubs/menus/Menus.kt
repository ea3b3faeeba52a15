// Stand-ins for renamed menu types of an appcompat-like library (no registry serves them under
// these names): menus, items, sub-menus, the cascading popup with its hover steps, and the
// presenter callback.
package menus

import android.os.Handler

/** A menu; a plain menu is its own root and has nothing to close. */
open class MenuBuilder {
    /** The root menu. */
    open fun getRootMenu(): MenuBuilder = this

    /** Closes the menu. */
    open fun close(closeAllMenus: Boolean) {}
}

/** A menu item. */
class MenuItem

/** A sub-menu of the menu parentMenu. */
class SubMenu(@JvmField val parentMenu: MenuBuilder) : MenuBuilder() {
    override fun getRootMenu(): MenuBuilder = parentMenu.getRootMenu()
}

/** Told when a menu closes or a sub-menu opens. */
interface PresenterCallback {
    fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean)

    fun onOpenSubMenu(subMenu: SubMenu?): Boolean
}

/** One showing menu of a cascading popup. */
class MenuInfo(@JvmField val menu: MenuBuilder)

/** A cascading popup: hoverHandler runs the hover steps, showingMenus holds the showing menus in
 *  order. */
class CascadingPopup(@JvmField val hoverHandler: Handler) {
    @JvmField
    val showingMenus = ArrayList<MenuInfo>()
}

/** The hover step posted for an item: it closes the menu shown after the hovered one. */
class HoverStep(
    @JvmField val listener: Any,
    @JvmField val nextInfo: MenuInfo?,
    @JvmField val item: MenuItem,
    @JvmField val menu: MenuBuilder
) : Runnable {
    override fun run() {
        nextInfo?.menu?.close(false)
    }
}
