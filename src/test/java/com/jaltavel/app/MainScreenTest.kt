package com.jaltavel.app

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The main screen's jobs, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Job 1: the screen opens off, with the intro and the address field, and no lock button. */
    @Test
    fun opensOff() {
        val activity = open()
        assertEquals(activity.getString(R.string.status_off), activity.text(R.id.status))
        assertEquals(activity.getString(R.string.action_start), activity.text(R.id.toggle))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.intro).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.address_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.managed).visibility)
    }
}
