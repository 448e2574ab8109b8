/*
 * Plain JUnit test, with no Android runner, of the CSV log layout helpers. The header builder and
 * the row-fragment helpers must produce the same number of columns, and gpsColumnsOf and
 * hasAppColumns must read back from a header the options it was built with.
 */
package com.tortevik.wheellog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoggingServiceTest {

    @Test
    fun headerAndBlankRowsKeepTheColumnsInStep() {
        // A header with every optional column turned on.
        val header = logHeaderLine(location = true, quality = true, accuracy = true, rule = true, app = true)
        assertEquals(GpsColumns(quality = true, accuracy = true, location = true, rule = true), gpsColumnsOf(header))
        assertTrue(hasAppColumns(header))
        val (location, gps) = blankLocationFields(quality = true, accuracy = true, rule = true)
        // One placeholder value per wheel column.
        val wheel = WHEEL_COLUMNS.split(',').joinToString(",") { "1" }
        // The row is made of date, time, location fields, wheel values, GPS fields and app fields;
        // its column count must match the header.
        val row = "2026-01-01,10:00:00," + location + wheel + gps + appFields("3.2,b", "id", "phone", first = true)
        assertEquals(header.split(',').size, row.split(',').size)
        // The comma in "3.2,b" becomes a semicolon so the value stays one column; each fragment
        // starts with its own comma.
        assertEquals(",3.2;b,id,phone", appFields("3.2,b", "id", "phone", first = true))
        // Later rows keep the columns with three empty fields.
        assertEquals(",,,", appFields("b", "id", "phone", first = false))
    }

    @Test
    fun optionalColumnsFollowTheirRules() {
        // Although accuracy and rule are requested, gpsColumnsOf is expected to read every GPS
        // column as absent here.
        val plain = logHeaderLine(location = false, quality = false, accuracy = true, rule = true)
        assertEquals(GpsColumns(false, false, false, false), gpsColumnsOf(plain))
        assertFalse(hasAppColumns(plain))
        // the rule column needs accuracy
        assertFalse(logHeaderLine(location = true, quality = true, accuracy = false, rule = true).contains("gps_rule"))
        // A null header reads as having no GPS columns.
        assertEquals(GpsColumns(false, false, false, false), gpsColumnsOf(null))
    }
}
