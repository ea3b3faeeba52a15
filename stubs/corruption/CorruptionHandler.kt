// Stand-in for the preferences store library's corruption handler.
package corruption

class CorruptionHandler(val mode: Int)
