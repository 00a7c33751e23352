/*
 * Checks SetupCode's input rules, the claim it reads from the server's JSON reply and the cleaning
 * of the profile name.
 */
package com.jaltavel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupCodeTest {

    @Test
    fun codesAreEightUnambiguousCharacters() {
        // Lowercase becomes uppercase and the hyphen is dropped.
        assertEquals("ABCD2345", SetupCode.normalise("abcd-2345"))
        // Refused: a code with a 1, and a code of seven characters.
        assertNull(SetupCode.normalise("ABCD1234"))
        assertNull(SetupCode.normalise("ABCD234"))
        // A space may separate the halves, a dot may not.
        assertTrue(SetupCode.looksLikeCode("abcd 2345"))
        assertFalse(SetupCode.looksLikeCode("abcd.2345"))
    }

    private fun reply(doh: String, name: String = "Family") =
        """{"dohUrl":"$doh","profileName":"$name","blockShortVideos":true}"""

    @Test
    fun parseKeepsTheClaimOnTheSameServer() {
        // A trailing slash on the server address still matches the claim's URL.
        assertEquals(
            SetupCode.Claim("https://dns.example/dns-query/dev1", "Family", true),
            SetupCode.parse(reply("https://dns.example/dns-query/dev1"), "https://dns.example/"),
        )
        // A claim on another host or another port than the server asked is refused.
        assertNull(SetupCode.parse(reply("https://other.example/dns-query/dev1"), "https://dns.example"))
        assertNull(SetupCode.parse(reply("https://dns.example:8443/dns-query/dev1"), "https://dns.example"))
        // An http claim is refused unless the third argument allows it.
        assertNull(SetupCode.parse(reply("http://dns.example/dns-query/dev1"), "http://dns.example"))
        assertEquals(
            "http://dns.example/dns-query/dev1",
            SetupCode.parse(reply("http://dns.example/dns-query/dev1"), "http://dns.example", true)?.dohUrl,
        )
    }

    @Test
    fun profileNameIsCutToFortyPrintableCharacters() {
        // The escapes decode to a newline and a control character inside the name.
        val claim = SetupCode.parse(reply("https://dns.example/dns-query/dev1", "A\\nB\\u0007" + "x".repeat(50)), "https://dns.example")
        // Both control characters are removed, leaving "AB" plus 50 x, then cut to 40: "AB" plus
        // 38 x.
        assertEquals("AB" + "x".repeat(38), claim?.profileName)
    }
}
