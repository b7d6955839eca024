/*
 * Pins down how the XML converters turn attribute text into dates, ints and booleans. Lenient
 * converters map blank or unparsable text to null, except that a bad date becomes the current
 * time. Strict converters throw, and the message names the expected form.
 */
package cz.jalmevel.et_importer

import cz.jalmevel.et_importer.data.typeconverterxml.BooleanConverter
import cz.jalmevel.et_importer.data.typeconverterxml.DateTypeConverter
import cz.jalmevel.et_importer.data.typeconverterxml.IntConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.util.Calendar
import java.util.GregorianCalendar

/** The rules by which attribute text of the content XML becomes typed values. */
class XmlConvertersTest {

    @Test
    fun datesAreReadInTheContentFormatAndBadOnesBecomeNowUnlessStrict() {
        val converter = DateTypeConverter()
        assertEquals(GregorianCalendar(2026, Calendar.DECEMBER, 24, 18, 30, 5).time, converter.read("24.12.2026 18:30:05"))
        assertNull(converter.read("  "))

        // A bad date becomes the time of reading, so it can be no earlier than a clock read just
        // before the call.
        val before = System.currentTimeMillis()
        assertTrue(converter.read("2026-12-24")!!.time >= before)

        try {
            DateTypeConverter(strict = true).read("2026-12-24")
            fail()
        } catch (e: Exception) {
            assertTrue(e.message!!.endsWith("Podporovaný formát je dd.MM.yyyy HH:mm:ss"))
        }
    }

    @Test
    fun numbersThatDoNotParseAreNullUnlessStrict() {
        assertEquals(42, IntConverter().read("42"))
        // Empty text gives null even in the lenient converter, not zero.
        assertNull(IntConverter().read(""))
        assertNull(IntConverter().read("4x2"))
        try {
            IntConverter(strict = true).read("4x2")
            fail()
        } catch (e: Exception) {
            assertEquals("Neplatný datový typ pro hodnotu: \"4x2\" (nejedná se o Int)", e.message)
        }
    }

    @Test
    fun onlyTrueInAnyCaseIsTrue() {
        assertEquals(true, BooleanConverter().read("TRUE"))
        // 1 gives false, not null, while a null input gives null.
        assertEquals(false, BooleanConverter().read("1"))
        assertNull(BooleanConverter().read(null))
    }
}
