// Stand-ins for renamed collection helpers of a collections library (no registry serves them under
// those names): the header map and value lists DeviceBridge's header builder fills.
package header

/** A source of headers. */
open class HeaderSource

/** A list of values; append adds one. */
class ValueList(capacity: Int) : ArrayList<Any?>(capacity) {
    fun append(element: Any?): ValueList {
        add(element)
        return this
    }
}

/** A map that keeps its keys in the order they were put. */
class HeaderMap : LinkedHashMap<Any?, ValueList>() {
    companion object {
        @JvmStatic
        fun create(): HeaderMap = HeaderMap()
    }
}

object CollectionHelpers {
    /** A new value list with room for capacity values. */
    @JvmStatic
    fun newValueList(capacity: Int): ValueList = ValueList(capacity)

    /** Wraps the source: here, the source as it is. */
    @JvmStatic
    fun wrap(source: HeaderSource): Any = source
}

object EntryChecks {
    /** Checks that an entry has both a key and a value. */
    @JvmStatic
    fun checkEntryNotNull(key: Any?, value: Any?) {
        if (key == null || value == null) {
            throw NullPointerException("null key or value in entry: $key=$value")
        }
    }
}
