/*
 * Checks that the record store's upgrade from version 1 to 2 drops the stored rows but leaves a
 * table that later inserts can use.
 */
package com.evrato.antidementiaprotector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.RecordManager

@RunWith(RobolectricTestRunner::class)
class RecordManagerTest {
    @Test
    fun anUpgradeDiscardsTheStoredRecordsAndKeepsTheTable() {
        val records = RecordManager(RuntimeEnvironment.getApplication())
        // insertData reports a stored row by returning true.
        assertTrue(records.insertData("Calc.BADP", 3, 5, 40, "2026-12-16 10:00:00"))
        records.onUpgrade(records.writableDatabase, 1, 2)
        assertEquals(0, Screen.rows().size)
        assertTrue(records.insertData("Calc.BADP", 1, 4, 20, "2026-12-16 10:05:00"))
        // Only the new row is left. A Row leaves out the timestamp passed to insertData.
        assertEquals(listOf(Screen.Row("Calc.BADP", 1, 4, 20)), Screen.rows())
    }
}
