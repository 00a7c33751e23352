/*
 * Feeds ShortVideoService window events over hand-built accessibility trees and checks which
 * global actions it takes, which toast it shows and which check-in it sends. Each case builds a
 * new service, so only Prefs carry state between cases in a test.
 */
package com.jaltavel.app

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.jaltavel.stubs.OperatorServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 8: the accessibility service closes short-video screens. */
@RunWith(RobolectricTestRunner::class)
class ShortVideoServiceTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * A node visible to the user with a resource id, optional text and the given children attached
     * through the shadow.
     */
    private fun node(id: String, text: String? = null, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            viewIdResourceName = id
            isVisibleToUser = true
            this.text = text
            children.forEach { shadowOf(this).addChild(it) }
        }

    /** The global actions a new service takes for one window event of [app] showing [root]. */
    private fun actionsOn(app: String, root: AccessibilityNodeInfo): List<Int> {
        // A new service per call, so actions from earlier calls are not in the returned list.
        val service = Robolectric.buildService(ShortVideoService::class.java).create().get()
        shadowOf(service).setRootInActiveWindow(root)
        // A window-state change from the given package is the event that makes the service look at
        // the screen.
        service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = app },
        )
        return shadowOf(service).globalActionsPerformed
    }

    /**
     * The YouTube package name the service watches, also used to build its view ids.
     */
    private val yt = ShortVideos.YOUTUBE

    /**
     * A Chrome toolbar whose url_bar child holds the given address as text.
     */
    private fun chromeShowing(address: String) =
        node("com.android.chrome:id/toolbar", null, node("com.android.chrome:id/url_bar", address))

    @Test
    fun closesShortVideosAndSaysWhy() {
        Prefs.setBlockShortVideos(context, true)
        val back = listOf(AccessibilityService.GLOBAL_ACTION_BACK)
        // A Shorts player in YouTube is closed with one BACK.
        assertEquals(back, actionsOn(yt, node("$yt:id/main", null, node("$yt:id/reel_player_page_container"))))
        assertEquals(
            context.getString(R.string.shorts_closed) + "\n" + context.getString(R.string.shorts_reminder),
            ShadowToast.getTextOfLatestToast(),
        )
        // In Chrome a youtube.com/shorts/ address is closed the same way.
        assertEquals(back, actionsOn("com.android.chrome", chromeShowing("youtube.com/shorts/abc")))
    }

    @Test
    fun leavesOtherScreensAlone() {
        Prefs.setBlockShortVideos(context, true)
        // A normal watch address is left alone.
        assertEquals(emptyList<Int>(), actionsOn("com.android.chrome", chromeShowing("youtube.com/watch?v=abc")))
        Prefs.setBlockShortVideos(context, false)
        // With blocking off even the Shorts player is left alone, and no toast appears at all.
        assertEquals(emptyList<Int>(), actionsOn(yt, node("$yt:id/reel_player_page_container")))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reportsTheSettingBackOn() {
        // use closes the server when the block ends.
        OperatorServer().use { server ->
            Prefs.setAddress(context, "dev1.dns.example")
            // The service was last reported as off, so connecting should report it back on.
            Prefs.setScreenSettingReportedOff(context, true)
            val service = Robolectric.buildService(ShortVideoService::class.java).create().get()
            // onServiceConnected is protected in AccessibilityService, so it is called by
            // reflection.
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
                .invoke(service)
            // A blur_resumed check-in for dev1 is sent, and the flag is cleared once it is.
            waitFor("the report") { server.checkIns.any { it.clientId == "dev1" && it.event == "blur_resumed" } }
            assertFalse(Prefs.screenSettingReportedOff(context))
        }
    }
}
