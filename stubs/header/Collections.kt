// Stand-ins for renamed collection helpers of a collections library (no registry serves them under
// these names): the header map and value lists DeviceBridge's header builder fills.
package header

/** A source of headers. */
open class b0_2

/** A list of values; b appends one. */
class C_2(capacity: Int) : ArrayList<Any?>(capacity) {
    fun b(element: Any?): C_2 {
        add(element)
        return this
    }
}

/** A map that keeps its keys in the order they were put. */
class v_2 : LinkedHashMap<Any?, Any?>() {
    companion object {
        @JvmStatic
        fun a(): v_2 = v_2()
    }
}

object I_2 {
    /** A new value list with room for capacity values. */
    @JvmStatic
    fun j(capacity: Int): C_2 = C_2(capacity)

    /** The source as it is. */
    @JvmStatic
    fun k(source: b0_2): Any = source
}

object r_2 {
    /** Checks that an entry has both a key and a value. */
    @JvmStatic
    fun d(key: Any?, value: Any?) {
        if (key == null || value == null) {
            throw NullPointerException("null key or value in entry: $key=$value")
        }
    }
}
