/*
 * Both functions divide once by 1024, then keep dividing by 1024 while the value is at or above
 * their threshold and a larger unit remains. The last unit therefore takes every larger value, and
 * all output uses English number format.
 */
package format

import java.util.Locale

// Byte counts as "<number> <unit>" (base 1024, never a bare "B": callers split off the last three
// characters " XX") and speeds as [number, unit].
object ByteFormat {
    private val units = arrayOf("KB", "MB", "GB", "TB")
    private val speedUnits = arrayOf("Kb/s", "Mb/s", "Gb/s")

    @JvmStatic
    fun format(decimals: Int, bytes: Long): String {
        if (bytes <= 0L) return "0 KB"
        // Example with decimals 2 and 1610612736 bytes: 1572864 KB, then 1536 MB, then 1.5 GB,
        // which is below 1024, giving "1.50 GB".
        var value = bytes / 1024.0
        var i = 0
        while (value >= 1024.0 && i < units.size - 1) {
            value /= 1024.0
            i++
        }
        return String.format(Locale.ENGLISH, "%.${decimals}f %s", value, units[i])
    }

    @JvmStatic
    fun splitSpeed(bytesPerSecond: Long): Array<String> {
        if (bytesPerSecond <= 0L) return arrayOf("0", "Kb/s")
        var value = bytesPerSecond / 1024.0
        var i = 0
        // The step is at 1000 while the divisor is 1024. For 2097152 B/s the first division gives
        // 2048, which is above 1000, and the next gives 2.0, so the result is ["2.0", "Mb/s"].
        while (value >= 1000.0 && i < speedUnits.size - 1) {
            value /= 1024.0
            i++
        }
        val number = when {
            // Values below 10 keep one decimal and larger ones none: 2.0 gives "2.0", but 153.6
            // gives "154".
            value < 10.0 -> String.format(Locale.ENGLISH, "%.1f", value)
            else -> String.format(Locale.ENGLISH, "%.0f", value)
        }
        return arrayOf(number, speedUnits[i])
    }
}
