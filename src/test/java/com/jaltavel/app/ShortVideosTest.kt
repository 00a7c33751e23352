/*
 * Checks ShortVideos' three yes-or-no tests: whether a view id is an app's player, whether an
 * address points at short videos, and whether a screen's (view id, text) pairs from a package
 * amount to one. Inputs are built from the app package constants, with one assertion per case.
 */
package com.jaltavel.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShortVideosTest {

    private val yt = ShortVideos.YOUTUBE
    private val ig = ShortVideos.INSTAGRAM

    @Test
    fun playerIdsPerApp() {
        assertTrue(ShortVideos.isPlayerView(yt, "$yt:id/shorts_container"))
        assertTrue(ShortVideos.isPlayerView(yt, "$yt:id/reel_watch_player"))
        assertTrue(ShortVideos.isPlayerView(ig, "$ig:id/clips_viewer_container"))
        // Some ids under the right package still fail, so only listed player ids count.
        assertFalse(ShortVideos.isPlayerView(ig, "$ig:id/reel_viewer"))
        // A YouTube player id under Instagram's package fails, so the package part must match.
        assertFalse(ShortVideos.isPlayerView(yt, "$ig:id/reel_watch_player"))
        assertFalse(ShortVideos.isPlayerView(yt, null))
    }

    @Test
    fun shortVideoAddressesNeedABoundary() {
        assertTrue(ShortVideos.isShortVideoAddress("https://m.youtube.com/shorts/x?si=1"))
        assertTrue(ShortVideos.isShortVideoAddress("instagram.com/reels"))
        assertTrue(ShortVideos.isShortVideoAddress("www.tiktok.com"))
        // "shortsfeed" fails where "shorts/x" passes: the path word must end at a boundary.
        assertFalse(ShortVideos.isShortVideoAddress("youtube.com/shortsfeed"))
        assertFalse(ShortVideos.isShortVideoAddress("youtube.com/watch?v=x"))
    }

    @Test
    fun onlyWatchedAppsCount() {
        val chromeBar = "com.android.chrome:id/url_bar"
        assertTrue(ShortVideos.isShortVideoScreen("com.android.chrome", sequenceOf(chromeBar to "youtube.com/shorts/a")))
        // An unwatched package fails even with Chrome's bar id.
        assertFalse(ShortVideos.isShortVideoScreen("com.other.browser", sequenceOf(chromeBar to "youtube.com/shorts/a")))
        // The address only counts when it sits in the address bar view.
        assertFalse(ShortVideos.isShortVideoScreen("com.android.chrome", sequenceOf("com.android.chrome:id/title" to "youtube.com/shorts/a")))
    }
}
