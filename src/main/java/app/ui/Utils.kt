/*
 * Shared helpers: a flag that coordinates the service with the main screen, bounded reading of
 * numeric system properties, copying a collection into an array while tolerating size changes
 * during iteration, hex encoding, and turning a seconds count into a Date. For empty input the
 * array helpers return the shared EMPTY_ARRAY, so callers must not write into that result.
 */
package app.ui

import java.util.Date

object Utils {


    /**
     * Set when the service is first started and cleared once the main screen has loaded the app
     * list; while it is set the service does not sync changed packages.
     */
    var appListLoadPending = false


    @JvmField
    val EMPTY_ARRAY = arrayOfNulls<Any>(0)



    fun getSystemLongProperty(name: String?, default: Long, min: Long, max: Long): Long {
        // A missing property, or one a security manager blocks, yields default. A value that is
        // present but not a Long, or lies outside min..max, throws IllegalStateException instead
        // of falling back.
        val property = try { System.getProperty(name) } catch (e: SecurityException) { null } ?: return default

        val value = property.toLongOrNull()
            ?: error("System property '$name' has unrecognized value '$property'")
        if (value !in min..max) {
            error("System property '$name' should be in range $min..$max, but is '$value'")
        }
        return value
    }

    /**
     * Because min defaults to 1, a zero or negative value throws unless a lower min is passed.
     */
    fun getSystemIntProperty(name: String?, default: Int, min: Int = 1, max: Int = Int.MAX_VALUE): Int =
        getSystemLongProperty(name, default.toLong(), min.toLong(), max.toLong()).toInt()

    fun Collection<*>.toObjectArray(): Array<Any?> {
        val count = this.size
        if (count == 0) return EMPTY_ARRAY
        val iterator = iterator()
        if (!iterator.hasNext()) return EMPTY_ARRAY
        var result = arrayOfNulls<Any>(count)
        var i = 0
        while (true) {
            result[i] = iterator.next()
            i++
            if (i >= result.size) {
                if (!iterator.hasNext()) return result
                // The collection grew while iterating: enlarge by half
                var newSize = (i * 3 + 1) ushr 1
                if (newSize <= i) {
                    newSize = Int.MAX_VALUE - 2
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                }
                result = result.copyOf(newSize)
            } else if (!iterator.hasNext()) {
                return result.copyOf(i)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun Collection<*>.toTypedArray(array: Array<Any?>): Array<Any?> {
        val count = this.size
        if (count == 0) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        val iterator = iterator()
        if (!iterator.hasNext()) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        // A larger array is created reflectively with the given array's component type, so a
        // String array stays a String array.
        var result: Array<Any?> = if (count <= array.size) array else
            java.lang.reflect.Array.newInstance(array.javaClass.componentType, count) as Array<Any?>
        var i = 0
        while (true) {
            result[i] = iterator.next()
            i++
            if (i >= result.size) {
                if (!iterator.hasNext()) return result
                // The collection grew while iterating: enlarge by half
                var newSize = (i * 3 + 1) ushr 1
                if (newSize <= i) {
                    newSize = Int.MAX_VALUE - 2
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                }
                result = result.copyOf(newSize)
            } else if (!iterator.hasNext()) {
                // When the caller's array had spare room, a null after the last element marks the
                // end; three elements in an array of five leave index 3 null.
                if (result === array) {
                    array[i] = null
                    return array
                }
                return result.copyOf(i)
            }
        }
    }

    fun ByteArray.toHexString(): String {
        val size = this.size
        val result = StringBuilder(size + size)
        for (i in 0 until this.size) {
            val v = this[i].toUByte().toInt()
            // High nibble first, so byte 0xA7 gives "a7"; toUByte keeps bytes above 0x7F from
            // producing a negative index.
            result.append("0123456789abcdef"[v shr 4])
            result.append("0123456789abcdef"[v and 0xF])
        }
        return result.toString()
    }

    /**
     * Subtracts 2082844800 seconds before scaling to milliseconds, so an input of 2082844800 maps
     * to Date(0).
     */
    fun Long.toDate(): Date = Date((this - 2082844800) * 1000)


}
