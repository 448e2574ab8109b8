package com.tortevik.wheellog.utils

/**
 * The shape of the window, in one place, so that callers state the same rule and a threshold
 * is tuned here and nowhere else.
 *
 * All of this is pure geometry with no android.* imports.
 */
object WindowShape {

    /** A window at least this many dp wide is not phone-shaped. */
    const val WIDE_WINDOW_DP = 600f

    /**
     * A window this many times wider than it is tall gets the dial moved to one side with the
     * stats filling a column beside it.
     */
    const val SIDE_COLUMNS_RATIO = 1.4f

    /** Fraction of the short edge the dial may take when the rotation points along it. */
    const val PORTRAIT_SHARE = 0.50f

    /** Fraction of the short edge the dial may take when the rotation points across it. */
    const val LANDSCAPE_SHARE = 0.50f

    /** Lowest share of the dial basis the dial may shrink to. */
    const val DIAL_FLOOR_SHARE = 0.35f

    /** Share of the dial basis taken by the stroke-derived gap. */
    const val STROKE_SHARE = 0.125f

    /** True when the window is wide enough relative to its height for side columns. */
    fun usesSideColumns(width: Float, height: Float): Boolean =
        height > 0f && width / height >= SIDE_COLUMNS_RATIO

    /**
     * Side-column cell width: whatever the window width leaves once the dial block and its right
     * padding are taken, split over [cols] cells, minus the stroke-derived gap.
     */
    fun sideCellWidth(width: Float, paddingRight: Float, cols: Int, dialBasis: Float): Float =
        (width - 0.875f * dialBasis - paddingRight) / cols.coerceAtLeast(1) - STROKE_SHARE * dialBasis

    /**
     * The dial basis that leaves [neededCell] for each of [cols] cells - the inverse of
     * [sideCellWidth] - clamped between [floor] and [cap].
     */
    fun dialForSideCells(
        width: Float,
        paddingRight: Float,
        cols: Int,
        neededCell: Float,
        cap: Float,
        floor: Float
    ): Float {
        // Each unit of basis costs 0.875 per column for the dial plus the stroke gap per cell.
        val c = cols.coerceAtLeast(1)
        // Columns below one count as one, avoiding division by zero.
        val perDial = 0.875f / c + STROKE_SHARE
        // Cannot be reached with the current constants, since perDial is at least STROKE_SHARE.
        if (perDial <= 0f) return cap
        // Width per column left after the needed cell; with width 1000, padding 0, 2 columns and
        // cell 200 this is 300, and perDial 0.5625 gives a basis near 533.
        val block = (width - paddingRight) / c - neededCell
        // The floor is lowered to the cap when it exceeds it, since coerceIn throws on an inverted
        // range.
        return (block / perDial).coerceIn(minOf(floor, cap), cap)
    }

    /** True when the window is wide enough for the wide-window arrangement. */
    fun isWide(widthDp: Float): Boolean = widthDp >= WIDE_WINDOW_DP

    /**
     * How wide the dial may be: the room [along] the rotation less [padding], capped at [share]
     * of the room [across] it.
     */
    fun dialDiameter(
        along: Float,
        across: Float,
        padding: Float,
        share: Float
    ): Float = minOf(along - padding, across * share)

    /** Whether [available] room along the rotation is enough to take [minRow] more. */
    fun hasRoomForBlocks(available: Float, minRow: Float): Boolean = available >= minRow

}
