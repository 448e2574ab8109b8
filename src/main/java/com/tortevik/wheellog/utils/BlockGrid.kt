package com.tortevik.wheellog.utils

/**
 * Раскладка блочной сетки: ячейки идут в том порядке, в каком их добавили,
 * широкие занимают две соседние колонки.
 *
 * Если ячейка не помещается в остаток ряда, она начинает новый ряд с левого края.
 *
 * Чистая раскладка — без Compose. Зависит только от списка флагов «широкая»
 * и числа колонок.
 */
object BlockGrid {

    /** Наибольшее отношение ширины ячейки к её высоте по умолчанию. */
    const val MAX_CELL_ASPECT = 2.2f

    /** Куда попала ячейка: ряд, колонка, ширина в колонках (1 либо 2). */
    data class Cell(val row: Int, val col: Int, val span: Int)

    /**
     * Подбирает число колонок, начиная с [cols]: добавляет колонки, пока ячейка
     * шире, чем [maxAspect] её высоты, но не больше [count].
     *
     * @param width / height размеры области сетки.
     * @param maxAspect наибольшее отношение ширины ячейки к высоте.
     */
    fun fitColumns(cols: Int, count: Int, width: Float, height: Float, maxAspect: Float = MAX_CELL_ASPECT): Int {
        if (count <= 0 || width <= 0f || height <= 0f) return cols.coerceAtLeast(1)
        var c = cols.coerceAtLeast(1)
        while (c < count) {
            // Every cell is treated as narrow here, so wide flags never change the chosen column
            // count.
            val r = rows(List(count) { false }, c)
            if (r <= 0) break
            val cellW = width / c
            val cellH = height / r
            // Stop once a cell is no wider than maxAspect times its height. Example: 1000×200,
            // count 6, maxAspect 2.2: c=1 gives 1000 > 440; c=2 gives 500 > 146.7 and keeps
            // growing, capped at count.
            if (cellW <= cellH * maxAspect) break
            c++
        }
        return c
    }

    /** Число рядов сетки в [cols] колонках; 0 для пустого списка. */
    fun rows(wide: List<Boolean>, cols: Int): Int = place(wide, cols).maxOfOrNull { it.row }?.let { it + 1 } ?: 0

    /**
     * @param wide   флаги в порядке раскладки; true — занять две соседние колонки.
     * @param cols   число колонок (< 2 — всё считается узким).
     * @return [Cell] на каждый элемент [wide], в том же порядке.
     */
    fun place(wide: List<Boolean>, cols: Int): List<Cell> {
        // Zero or negative column counts become one column, so every cell stacks in its own row.
        val c = cols.coerceAtLeast(1)
        val out = ArrayList<Cell>(wide.size)
        var row = 0
        var col = 0
        wide.forEach { w ->
            val span = if (w && c > 1) 2 else 1
            // не влезает в остаток ряда — новый ряд, левый край
            if (col + span > c) {
                row++
                col = 0
            }
            out.add(Cell(row, col, span))
            col += span
        }
        return out
    }
}
