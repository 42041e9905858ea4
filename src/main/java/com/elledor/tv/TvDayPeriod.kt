/*
 * Picks one of four backdrop drawables from the hour of day; TvDashboard.updateClock swaps its
 * backdrop when the period returned here changes.
 */
package com.elledor.tv

import androidx.annotation.DrawableRes

internal enum class TvDayPeriod(@param:DrawableRes val background: Int) {
    MORNING(R.drawable.tv_morning),
    DAY(R.drawable.tv_day),
    EVENING(R.drawable.tv_evening),
    NIGHT(R.drawable.tv_night),
    ;

    companion object {
        /**
         * Hours 22–23 and 0–5 fall to NIGHT, as does any value outside 0..23.
         */
        fun atHour(hour: Int): TvDayPeriod = when (hour) {
            in 6..11 -> MORNING
            in 12..17 -> DAY
            in 18..21 -> EVENING
            else -> NIGHT
        }
    }
}
