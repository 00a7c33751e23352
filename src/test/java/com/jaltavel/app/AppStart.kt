package com.jaltavel.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (README): opens the manifest's launcher activity in Robolectric, as a person opens
 * the app, and prints what the main screen shows. Left out of the test suite; run with
 * `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java),
            Intent(launch),
        ).setup().get()
        println("== ${launch.component!!.flattenToShortString()}")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView || view is TextInputLayout) {
            val id = if (view.id == View.NO_ID) "(no id)" else view.resources.getResourceEntryName(view.id)
            val text = (view as? TextView)?.text
                ?: (view as TextInputLayout).let { "hint=\"${it.hint}\" helper=\"${it.helperText}\"" }
            println("$id: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
