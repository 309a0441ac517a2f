package com.ai.bfly.calendar

import android.content.Context

interface CalendarService {
    /** Adds the Indian festival dates to the device calendar. */
    fun addIndiaFestival(context: Context)
}
