package com.jaltavel.app

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

/**
 * Plays no part in blocking. Its only job is to notice when someone is on a
 * short-video screen and, the moment they are, put them back - then say why.
 *
 * It closes with the Back gesture and never force-stops or opens anything.
 */
class ShortVideoService : AccessibilityService() {

    private var lastShortsCheck = 0L
    private var lastClosed = 0L

    // Whether the last check found a short-video screen. Without a clear player
    // sign, only arriving on such a screen closes it.
    private var lastFound = false

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Only say it is back on when it used to be off.
        // The flag is cleared even when no server address parses and nothing is sent, so this
        // report is made at most once until the flag is set again.
        if (Prefs.screenSettingReportedOff(this)) {
            report(Heartbeat.Event.SCREEN_SETTING_ON)
            Prefs.setScreenSettingReportedOff(this, false)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        closeShortVideos(event)
    }

    /** Leaves a short-video screen with the Back gesture and says why. */
    private fun closeShortVideos(event: AccessibilityEvent) {
        val app = event.packageName?.toString() ?: return
        if (app !in ShortVideos.WATCHED) return
        if (!Prefs.blockShortVideos(this)) return

        val now = System.currentTimeMillis()
        // Window events come in bursts, and reading the whole tree for each would be costly. The
        // stamp moves before the read, so events within 300 ms of a check are dropped, not
        // deferred.
        if (now - lastShortsCheck < SHORTS_CHECK_MS) return
        lastShortsCheck = now

        val root = rootInActiveWindow ?: return
        val views = try {
            // Walked once into a list because the views are scanned twice below, and node reads
            // that throw do so here. On failure the screen counts as no short video, which also
            // resets lastFound.
            viewsOf(root, ShortVideos.addressBarId(app)).toList()
        } catch (e: Exception) {
            Log.w(TAG, "Could not read the screen", e)
            emptyList()
        }

        val onShorts = ShortVideos.isShortVideoScreen(app, views.asSequence())

        // On YouTube only a reel player view counts as a clear sign; any other
        // app's sign is clear enough. Otherwise only arriving on the screen closes it.
        val found = onShorts && (
            app != ShortVideos.YOUTUBE || views.any { (id, _) ->
                id != null && (id.contains(":id/reel_watch") || id.contains(":id/reel_player"))
            }
            ) || (onShorts && !lastFound)

        // Kept even when the cooldown below stops a close. An arrival blocked by the cooldown is
        // then not retried, and only a clear sign can close that screen later.
        lastFound = onShorts

        // The cooldown keeps one screen from being closed twice in a row.
        if (!found || now - lastClosed < SHORTS_CLOSE_GAP_MS) return

        lastClosed = now
        // The Back gesture and nothing else: no force-stop, nothing opened.
        performGlobalAction(GLOBAL_ACTION_BACK)
        // Say why, rather than closing it silently.
        Toast.makeText(this, getString(R.string.shorts_closed) + "\n" + getString(R.string.shorts_reminder), Toast.LENGTH_LONG).show()
    }

    /**
     * The visible views of the window, breadth first, as their id and - for
     * the address bar only - their text. At most [MAX_NODES] views are read.
     */
    private fun viewsOf(
        root: AccessibilityNodeInfo,
        addressBar: String?,
    ): Sequence<Pair<String?, CharSequence?>> = sequence {
        val pending = ArrayDeque<AccessibilityNodeInfo>()
        pending.add(root)
        var taken = 0
        while (pending.isNotEmpty() && taken < MAX_NODES) {
            val node = pending.removeFirst()
            // An invisible view is skipped with all its children, and none of them count toward
            // MAX_NODES.
            if (!node.isVisibleToUser) continue
            taken++
            val id = node.viewIdResourceName
            // Only the address bar's text is wanted; every other view gives its id alone.
            val text = if (addressBar != null && id == addressBar) node.text else null
            yield(id to text)

            for (i in 0 until node.childCount) {
                node.getChild(i)?.let(pending::add)
            }
        }
    }

    override fun onInterrupt() {}

    private fun debug(message: () -> String) {}

    private fun report(event: Heartbeat.Event) {
        val ctx = applicationContext
        // With no parsable address, nothing is sent. The send runs on its own thread so it does
        // not hold up the service's callbacks.
        val server = Endpoint.parse(Prefs.address(ctx), false) ?: return
        Thread(
            {
                Heartbeat.send(
                    server,
                    Prefs.deviceKey(ctx),
                    Prefs.deviceName(ctx),
                    Prefs.enabled(ctx),
                    event,
                )
            },
            "jaltavel-screen-setting",
        ).start()
    }

    private companion object {
        const val TAG = "JaltavelShorts"
        const val SHORTS_CHECK_MS = 300L // least time between two screen reads

        // Least time between two closes.
        const val SHORTS_CLOSE_GAP_MS = 1500L

        // Most views read in one check.
        const val MAX_NODES = 800
    }
}
