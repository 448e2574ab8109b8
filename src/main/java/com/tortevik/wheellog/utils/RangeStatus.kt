/*
 * Keeps the latest "will the charge last" answer only in memory, as one volatile value that set
 * replaces and clear resets to UNKNOWN; each answer carries its short label's string resource.
 */
package com.tortevik.wheellog.utils

import androidx.annotation.StringRes
import com.tortevik.wheellog.R

/**
 * Последний ответ «хватит ли доехать». Хранится только в памяти.
 */
object RangeStatus {

    enum class Answer(@StringRes val shortRes: Int) {
        UNKNOWN(R.string.range_block_unknown),   // ещё не посчитано
        SURE(R.string.range_block_sure),
        TIGHT(R.string.range_block_tight),
        NO(R.string.range_block_no),
        AT_PLACE(R.string.range_block_home),
        NEED_LOGIN(R.string.range_block_need_login),
        NEED_WHEEL(R.string.range_block_need_wheel),
        NEED_FIX(R.string.range_block_need_fix),
        NEED_PLACES(R.string.range_block_need_places),
        NEED_RIDES(R.string.range_block_need_rides),
    }

    /**
     * Volatile makes a write from set or clear visible to threads reading answer, without locking.
     */
    @Volatile
    var answer: Answer = Answer.UNKNOWN
        private set

    fun set(value: Answer) {
        answer = value
    }

    fun clear() {
        answer = Answer.UNKNOWN
    }
}
