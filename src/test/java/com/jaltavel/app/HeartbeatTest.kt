/*
 * Checks how Heartbeat derives its check-in URL and client id from a DoH URL, builds the JSON body
 * and reads the server's reply.
 */
package com.jaltavel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HeartbeatTest {

    private val key = "key_0123-abc"

    @Test
    fun urlAndClientIdComeFromTheDohUrl() {
        // Scheme, host and port stay; the /dns-query/ path is swapped for /jaltavel/heartbeat, and
        // a URL without it gives null.
        assertEquals("https://dns.example:8443/jaltavel/heartbeat", Heartbeat.url("https://dns.example:8443/dns-query/dev-1"))
        assertEquals("dev-1", Heartbeat.clientId("https://dns.example/dns-query/dev-1"))
        assertNull(Heartbeat.url("https://dns.example/other/dev-1"))
    }

    @Test
    fun bodyEscapesTheNameAndFallsBackWhenItIsEmpty() {
        // The control character and trailing space are dropped while the quote and backslash are
        // escaped; a name left blank falls back to "Android phone".
        val body = Heartbeat.body("dev1", key, "Sam \"S\\\" \u0001", true, Heartbeat.Event.STARTED)
        assertEquals(
            """{"clientId":"dev1","deviceKey":"$key","name":"Sam \"S\\\"","platform":"android",""" +
                """"protection":"on","event":"started"}""",
            body,
        )
        assertTrue(Heartbeat.body("dev1", key, " \u0007 ", false, Heartbeat.Event.TURNED_OFF).contains("\"name\":\"Android phone\""))
    }

    @Test(expected = IllegalArgumentException::class)
    fun badDeviceKeyIsRefused() {
        // A five-character device key throws; the accepted one above is 12 characters of letters,
        // digits, '_' and '-'.
        Heartbeat.body("dev1", "short", "phone", true, Heartbeat.Event.HEARTBEAT)
    }

    @Test
    fun replyCarriesTheSettingOnlyWhenPresent() {
        assertEquals(true, Heartbeat.parseReply("""{"blockShortVideos": true}""").blockShortVideos)
        assertNull(Heartbeat.parseReply("{}").blockShortVideos)
    }
}
