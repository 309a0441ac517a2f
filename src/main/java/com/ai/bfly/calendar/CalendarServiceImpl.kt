/*
 * Adds festival dates from a string resource to the device calendar as all-day events.
 * addIndiaFestival first gets a calendar id from calendarId, which takes the first existing
 * calendar or creates a local one. It then inserts one event per resource entry, skipping any
 * entry whose title and start already exist, so repeated calls add nothing new.
 */
package com.ai.bfly.calendar

import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import com.ai.fly.R
import tv.athena.annotation.ServiceRegister
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Writes each festival of R.array.india_festivals as an all-day event, once. */
@ServiceRegister(serviceInterface = CalendarService::class)
class CalendarServiceImpl : CalendarService {

    override fun addIndiaFestival(context: Context) {
        val resolver = context.contentResolver
        // With no calendar found and none created, nothing is added.
        val calendarId = calendarId(context) ?: return
        // Each entry is date|title, with the date as yyyy-MM-dd. Parsing in UTC gives the UTC
        // midnight at which all-day events are stored.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        for (item in context.resources.getStringArray(R.array.india_festivals)) {
            val (date, title) = item.split("|")
            val start = format.parse(date)!!.time
            // Looks for an event with this title and start. A null cursor counts as not added, so
            // the event is inserted.
            val added = resolver.query(
                CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID),
                "${CalendarContract.Events.TITLE}=? AND ${CalendarContract.Events.DTSTART}=?",
                arrayOf(title, start.toString()), null
            )?.use { it.count > 0 } ?: false
            if (added) continue
            resolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DTSTART, start)
                // Ends one day later: 24 × 3,600,000 ms = 86,400,000 ms.
                put(CalendarContract.Events.DTEND, start + 24 * 3600_000L)
                put(CalendarContract.Events.ALL_DAY, 1)
                put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
            })
        }
    }

    /** The device's first calendar, or a local one made for the festivals when it has none. */
    private fun calendarId(context: Context): Long? {
        val resolver = context.contentResolver
        resolver.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID), null, null, null)?.use {
            // The id of the first row the provider returns.
            if (it.moveToFirst()) return it.getLong(0)
        }
        val account = context.packageName
        // Only a sync adapter may create calendars, so the insert runs as one, for a local account
        // named after the package.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        // The new calendar's id is the last path segment of the returned URI; a failed insert
        // gives null.
        return resolver.insert(uri, ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, account)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, account)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, account)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, account)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        })?.lastPathSegment?.toLong()
    }
}
