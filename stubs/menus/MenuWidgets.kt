// Stand-ins for renamed menu widget types of an appcompat-like library (no registry serves them
// under these names): the item hover listeners and the presenter that holds a callback.
package menus

/** Told when the pointer enters an item. */
interface ItemHoverEnterListener {
    fun onItemHoverEnter(menu: MenuBuilder, item: MenuItem)
}

/** Told when the pointer leaves an item. */
interface ItemHoverExitListener {
    fun onItemHoverExit(menu: MenuBuilder, item: MenuItem)
}

/** A menu presenter; callback is its callback, if any. */
class MenuPresenter {
    @JvmField
    var callback: PresenterCallback? = null
}
