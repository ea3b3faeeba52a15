// Stand-in for the preferences store library's preference store, a wrapper of the store it is
// built on.
package prefs

class PreferenceStore(val delegate: Any)
