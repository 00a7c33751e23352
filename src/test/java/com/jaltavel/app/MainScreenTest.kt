/*
 * Drives MainActivity under Robolectric through its jobs: starting with a typed address, stopping
 * behind the PIN with lockout, locking as device owner and guiding to the accessibility setting.
 * Each test opens the screen, acts on buttons and dialogs, then checks the screen, the saved Prefs
 * and the services or activities started. Prefs and VpnState carry state between steps, so the
 * order of actions inside a test matters, and VpnState.running is reset after each test.
 */
package com.jaltavel.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.UserManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen's jobs, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AlwaysOnDevicePolicy::class])
class MainScreenTest {

    /**
     * Reads a TextView's text by id as a plain String, for comparing with string resources.
     */
    private fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Job 1: the screen opens off, with the intro and the address field, and no lock button. */
    @Test
    fun opensOff() {
        val activity = openMain()
        assertEquals(activity.getString(R.string.status_off), activity.text(R.id.status))
        assertEquals(activity.getString(R.string.action_start), activity.text(R.id.toggle))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.intro).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.address_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.managed).visibility)
    }

    /**
     * VpnState.running is set directly by stopsBehindThePin and would otherwise carry into the
     * next test.
     */
    @After
    fun tearDown() {
        VpnState.running = false
    }

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Null when the address field shows no error.
     */
    private fun MainActivity.error() = findViewById<TextInputLayout>(R.id.address_layout).error?.toString()

    /** Job 2: a typed address, a new PIN and the VPN consent start protection. */
    @Test
    fun startsWithTypedAddress() {
        val activity = openMain()
        // An empty field and a non-address both stop at the field's error, before any PIN dialog.
        activity.start("")
        assertEquals(activity.getString(R.string.error_empty), activity.error())
        activity.start("not an address")
        assertEquals(activity.getString(R.string.error_address), activity.error())

        // A three-digit PIN is refused with pin_format, and two PINs that differ give
        // pin_mismatch; in neither case is the address saved.
        activity.start("dev1.dns.example")
        answerDialog("123", "123")
        assertEquals(activity.getString(R.string.pin_format), ShadowToast.getTextOfLatestToast())
        activity.start("dev1.dns.example")
        answerDialog("1234", "5678")
        assertEquals(activity.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast())
        assertEquals("", Prefs.address(activity))

        activity.start("dev1.dns.example")
        answerDialog("2580", "2580")
        // Only a matching PIN pair moves on to the dialog explaining the VPN consent, found by its
        // title.
        assertEquals(activity.getString(R.string.explain_vpn_title), ShadowDialog.getLatestDialog().let {
            it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()
        })
        // After the consent the address and enabled flag are saved and DnsVpnService is the next
        // started service.
        grantVpn(activity)
        assertEquals("dev1.dns.example", Prefs.address(activity))
        assertTrue(Prefs.enabled(activity))
        assertEquals(DnsVpnService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }

    /** Job 4: stopping needs the PIN, and wrong PINs lock PIN entry. */
    @Test
    fun stopsBehindThePin() {
        // A stored PIN, the enabled flag and a running VPN make the toggle a stop button that asks
        // for the PIN.
        Prefs.setPinHash(context, Pin.create("2580"))
        Prefs.setEnabled(context, true)
        VpnState.running = true
        val activity = openMain()
        val toggle = activity.findViewById<Button>(R.id.toggle)

        // One wrong PIN shows pin_wrong; the right one then turns protection off and clears the
        // failure count.
        toggle.performClick()
        answerDialog("1111")
        assertEquals(activity.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast())
        toggle.performClick()
        answerDialog("2580")
        assertFalse(Prefs.enabled(context))
        // Drains every started service so that the last one, the stop request, can be checked.
        val started = generateSequence { shadowOf(context).nextStartedService }.toList()
        assertEquals(DnsVpnService.ACTION_STOP, started.last().action)

        // Counting from the reset, these are failures one to five, and the fifth starts PinGuard's
        // first 30 s lock.
        repeat(5) {
            toggle.performClick()
            answerDialog("1111")
        }
        // Kept to prove the next click opens no new PIN dialog while locked.
        val lastDialog = ShadowDialog.getLatestDialog()
        toggle.performClick()
        // The toast gets 30, the lock's length in seconds right after the fifth failure.
        assertEquals(activity.getString(R.string.pin_locked, 30L), ShadowToast.getTextOfLatestToast())
        assertSame(lastDialog, ShadowDialog.getLatestDialog())
    }

    /** Job 7: the device owner locks and unlocks the VPN in place. */
    @Test
    fun locksAndUnlocksAsDeviceOwner() {
        val admin = ComponentName(context, AdminReceiver::class.java)
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val users = context.getSystemService(UserManager::class.java)
        // With this app as device owner the managed button shows; opensOff shows it gone without
        // that.
        shadowOf(dpm).setDeviceOwner(admin)
        val activity = openMain()
        val managed = activity.findViewById<Button>(R.id.managed)
        assertEquals(View.VISIBLE, managed.visibility)

        managed.performClick()
        // Locking asks for a new PIN twice, then sets this app as always-on VPN, blocks its
        // uninstall and forbids VPN changes.
        answerDialog("2580", "2580")
        assertEquals(context.packageName, dpm.getAlwaysOnVpnPackage(admin))
        assertTrue(dpm.isUninstallBlocked(admin, context.packageName))
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN))
        assertEquals(activity.getString(R.string.status_locked), activity.text(R.id.status))
        assertEquals(activity.getString(R.string.action_unlock), managed.text.toString())

        // Unlocking needs only the set PIN once and undoes all three.
        managed.performClick()
        answerDialog("2580")
        assertNull(dpm.getAlwaysOnVpnPackage(admin))
        assertFalse(dpm.isUninstallBlocked(admin, context.packageName))
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN))
        assertEquals(activity.getString(R.string.status_unlocked), activity.text(R.id.status))
    }

    /** Job 9: guidance to the screen setting while short-video closing is wanted and off. */
    @Test
    fun guidesToTheScreenSetting() {
        // With blocking wanted and ScreenSetting not yet on, the status asks for the service and
        // the button shows.
        Prefs.setBlockShortVideos(context, true)
        val activity = openMain()
        assertEquals(activity.getString(R.string.shorts_status_needs_service), activity.text(R.id.shorts_status))
        val button = activity.findViewById<Button>(R.id.screen_setting_button)
        assertEquals(View.VISIBLE, button.visibility)

        // The dialog's message ends with the note about restricted settings; confirming it opens
        // the system's details page for ShortVideoService.
        button.performClick()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message.endsWith(activity.getString(R.string.explain_screen_restricted)))
        answerDialog()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", opened.action)
        val service = ComponentName(context, ShortVideoService::class.java)
        assertEquals(service.flattenToString(), opened.getStringExtra(Intent.EXTRA_COMPONENT_NAME))

        // ScreenSetting.enabled splits this list on ':' and matches the unflattened names, so one
        // entry with the service's flattened name is enough.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service.flattenToString())
        // A fresh screen reads the setting again, now showing on with the button gone.
        val again = openMain()
        assertEquals(activity.getString(R.string.shorts_status_on), again.text(R.id.shorts_status))
        assertEquals(View.GONE, again.findViewById<Button>(R.id.screen_setting_button).visibility)
    }
}
