/*
 * Checks that starting MainActivity twice adds the festival list to the device calendar only once.
 * An in-memory ContentProvider registered under CalendarContract's authority holds a calendars
 * table and an events table. After both starts the test counts the event titles against the
 * india_festivals array and expects exactly one calendar.
 */
package com.ai.bfly.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import com.ai.fly.R
import com.ai.fly.biz.main.MainActivity
import com.ai.fly.testing.FreshVenusService
import com.ai.fly.testing.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndiaFestivalTest {

    /** The device calendar: its calendars and events tables in memory. */
    class CalendarProvider : ContentProvider() {
        private lateinit var db: SQLiteDatabase
        override fun onCreate(): Boolean {
            // A null path gives a database held only in memory, so each provider starts with empty
            // tables; most columns have no declared type and accept any value an insert gives.
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name, account_type, name, calendar_displayName, calendar_access_level, ownerAccount, visible, sync_events)")
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT)")
            return true
        }
        /**
         * The table is the URI's last path segment, so Calendars.CONTENT_URI reads calendars and
         * Events.CONTENT_URI reads events.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            db.query(uri.lastPathSegment, projection, selection, args, null, null, order)
        /**
         * The new row id is appended to the URI, as callers expect from an insert; a failed insert
         * gives id -1.
         */
        override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert(uri.lastPathSegment, null, values))
        override fun getType(uri: Uri): String? = null
        /**
         * Delete and update change nothing and report 0 rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @get:Rule
    val venus = FreshVenusService()

    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun festivalsLandInTheCalendarOnceOverTwoStarts() {
        TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        // Both calendar permissions are granted first, so permission checks for reading and
        // writing the calendar pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)

        // Two starts in a row: the second must find the festivals already present and add none.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val festivals = app.resources.getStringArray(R.array.india_festivals)
        val titles = app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // One event per festival string shows nothing was inserted twice.
        assertEquals(festivals.size, titles.size)
        assertTrue("Diwali" in titles)
        val calendars = app.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null)!!.use { it.count }
        // Both starts must share one calendar rather than each creating its own.
        assertEquals(1, calendars)
    }
}
