package com.jaltavel.app

/**
 * Tells short-video screens apart by what an accessibility service can read:
 * the ids of the views on screen and the address in a browser's address bar.
 */
object ShortVideos {
    const val YOUTUBE = "com.google.android.youtube"
    const val INSTAGRAM = "com.instagram.android"

    /** View ids, per app, of short-video players and their containers. */
    private val PLAYER_IDS = mapOf(
        YOUTUBE to setOf("shorts_container"),
        INSTAGRAM to setOf(
            "clips_viewer_view_pager",
            "clips_viewer_container",
            "clips_video_container",
        ),
    )

    /** Ids that start this way are always a player, even when they are not in [PLAYER_IDS]. */
    private val PLAYER_PREFIXES = mapOf(
        YOUTUBE to "reel_",
    )

    /** Address bar view ids of browsers, whose address shows a short-video page. */
    private val ADDRESS_BARS = mapOf(
        "com.android.chrome" to "url_bar",
        "com.chrome.beta" to "url_bar",
        "com.microsoft.emmx" to "url_bar",
        "com.brave.browser" to "url_bar",
        "com.sec.android.app.sbrowser" to "location_bar_edit_text",
        "org.mozilla.firefox" to "mozac_browser_toolbar_url_view",
        "com.opera.browser" to "url_field",
    )

    /** Short-video page addresses, without scheme and a leading "www." or "m.". */
    private val SHORT_PAGES = listOf(
        Regex("^([a-z0-9-]+\\.)*youtube\\.com/shorts(/|$|\\?)", RegexOption.IGNORE_CASE),
        Regex("^([a-z0-9-]+\\.)*instagram\\.com/reels?(/|$|\\?)", RegexOption.IGNORE_CASE),
        Regex("^([a-z0-9-]+\\.)*facebook\\.com/reels?(/|$|\\?)", RegexOption.IGNORE_CASE),
        // All of TikTok counts.
        Regex("^([a-z0-9-]+\\.)*tiktok\\.com(/|$|\\?)", RegexOption.IGNORE_CASE),
    )

    /** Apps whose screens we read. */
    val WATCHED: Set<String> = PLAYER_IDS.keys + ADDRESS_BARS.keys

    /**
     * For example, "com.android.chrome" gives "com.android.chrome:id/url_bar". Apps without an
     * address bar give null.
     */
    fun addressBarId(packageName: String): String? = ADDRESS_BARS[packageName]?.let { "$packageName:id/$it" }

    fun isPlayerView(packageName: String, viewId: String?): Boolean {
        val ids = PLAYER_IDS[packageName] ?: return false
        // A null id, or one from another package, never counts, even if its name part matches.
        if (viewId == null || !viewId.startsWith("$packageName:id/")) return false
        val name = viewId.substringAfter(":id/")
        // Apps with no prefix, such as Instagram, match only the exact names in PLAYER_IDS.
        return name in ids || name.startsWith(PLAYER_PREFIXES[packageName] ?: return false)
    }

    /** "m.youtube.com/shorts/abcde", "https://www.youtube.com/shorts/x?si=1" */
    fun isShortVideoAddress(text: String?): Boolean {
        val address = text?.trim()
            ?.removePrefix("https://")
            ?.removePrefix("http://")
            ?.removePrefix("www.")
            ?.removePrefix("m.")
            ?.takeIf { it.isNotEmpty() }
            ?: return false
        // The trailing group needs a boundary after the path. "instagram.com/reel/a" and
        // "instagram.com/reels" match, while "youtube.com/shortsfeed" does not.
        return SHORT_PAGES.any { it.containsMatchIn(address) }
    }

    /**
     * Whether the active screen of [packageName] is showing short vertical
     * video, by the views the screen reports.
     */
    fun isShortVideoScreen(packageName: String, views: Sequence<Pair<String?, CharSequence?>>): Boolean {
        // Unwatched apps are never read, whatever their views.
        if (packageName !in WATCHED) return false
        val addressBar = addressBarId(packageName)
        return views.any { (id, text) ->
            isPlayerView(packageName, id) || (addressBar != null && id == addressBar && isShortVideoAddress(text?.toString()))
        }
    }
}
