/*
 * Checks the text ByteFormat produces for byte counts and speeds. The default locale is switched
 * to Germany, so the expected decimal points show that the output does not follow the locale.
 */
package format

import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ByteFormatTest {
    @Test
    fun byteCountsEndInASpaceAndATwoLetterUnit() {
        val default = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("0 KB", ByteFormat.format(2, 0))
            // A plan total less its zero-rated apps can fall below zero.
            assertEquals("0 KB", ByteFormat.format(2, -300))
            // 500 bytes is about 0.49 KB and rounds to 0.5; 13_107_200 is 12.5 × 2^20, so one
            // decimal gives 12.5 MB.
            assertEquals("0.5 KB", ByteFormat.format(1, 500))
            assertEquals("12.5 MB", ByteFormat.format(1, 13_107_200))
            assertEquals("1.50 GB", ByteFormat.format(2, (1.5 * (1 shl 30)).toLong()))
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun speedsSplitIntoAShortNumberAndAUnit() {
        assertArrayEquals(arrayOf("0", "Kb/s"), ByteFormat.splitSpeed(0))
        assertArrayEquals(arrayOf("0.5", "Kb/s"), ByteFormat.splitSpeed(512))
        // 256_000 / 1024 = 250. 1536 × 1024 bytes per second is 1.5 × 2^20, so it switches to
        // Mb/s.
        assertArrayEquals(arrayOf("250", "Kb/s"), ByteFormat.splitSpeed(256_000))
        assertArrayEquals(arrayOf("1.5", "Mb/s"), ByteFormat.splitSpeed(1536 * 1024))
    }
}
