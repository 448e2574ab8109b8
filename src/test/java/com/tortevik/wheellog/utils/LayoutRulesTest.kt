/*
 * Checks pure layout arithmetic. BlockGrid packs narrow and wide cells into rows and picks the
 * column count for a width. WindowShape decides on side columns and sizes the dial and the side
 * cells.
 */
package com.tortevik.wheellog.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutRulesTest {

    @Test
    fun wideCellsWrapToANewRow() {
        // Cells read as (row, column, span). In 3 columns the narrow cell takes column 0 and the
        // first wide one takes columns 1–2. The second wide cell no longer fits, so it opens row 1
        // at column 0, and the last narrow cell takes column 2.
        val cells = BlockGrid.place(listOf(false, true, true, false), 3)
        assertEquals(listOf(BlockGrid.Cell(0, 0, 1), BlockGrid.Cell(0, 1, 2), BlockGrid.Cell(1, 0, 2), BlockGrid.Cell(1, 2, 1)), cells)
        // With 0 columns nothing breaks: each wide cell shrinks to span 1 on a row of its own, and
        // no cells give no rows.
        assertEquals(listOf(BlockGrid.Cell(0, 0, 1), BlockGrid.Cell(1, 0, 1)), BlockGrid.place(listOf(true, true), 0))
        assertEquals(0, BlockGrid.rows(emptyList(), 2))
    }

    @Test
    fun columnsGrowUntilCellsAreNotTooWide() {
        // The expected counts are 5 for a width of 1000 with 200, 2 for 400 with 400, and 1 when
        // the first argument and the width are zero.
        assertEquals(5, BlockGrid.fitColumns(1, 6, 1000f, 200f))
        assertEquals(2, BlockGrid.fitColumns(1, 6, 400f, 400f))
        assertEquals(1, BlockGrid.fitColumns(0, 6, 0f, 400f))
    }

    @Test
    fun windowShapeRules() {
        assertTrue(WindowShape.usesSideColumns(1400f, 1000f))
        assertFalse(WindowShape.usesSideColumns(1000f, 0f))
        assertEquals(533.33f, WindowShape.dialForSideCells(1000f, 0f, 2, 200f, 1000f, 100f), 0.01f)
        assertEquals(300f, WindowShape.dialForSideCells(1000f, 0f, 2, 200f, 300f, 400f), 0.01f)
        // The dial from the first dialForSideCells call is fed back in and must give the same 200
        // cell width that call was given.
        val cell = WindowShape.sideCellWidth(1000f, 0f, 2, 533.33f)
        assertEquals(200f, cell, 0.01f)
        assertEquals(300f, WindowShape.dialDiameter(400f, 600f, 100f, WindowShape.PORTRAIT_SHARE), 0.01f)
        assertTrue(WindowShape.isWide(600f))
        assertFalse(WindowShape.hasRoomForBlocks(10f, 11f))
    }
}
