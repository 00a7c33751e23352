/*
 * Checks that Endpoint.parse turns a bare host name or a full DoH URL into one normalised URL, and
 * returns null for anything else.
 */
package com.jaltavel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EndpointTest {

    @Test
    fun bothFormsNormaliseToTheFullUrl() {
        // Bare form: trimmed and lowercased, with the first label as the device id under
        // /dns-query/ on the rest of the host.
        assertEquals("https://dns.example/dns-query/dev1", Endpoint.parse(" Dev1.DNS.example "))
        assertEquals("https://dns.example/dns-query/dev-1", Endpoint.parse("https://dns.example/dns-query/dev-1/"))
        assertEquals("https://dns.example:8443/dns-query/dev1", Endpoint.parse("https://dns.example:8443/dns-query/dev1"))
        assertEquals("http://dns.example/dns-query/dev1", Endpoint.parse("http://dns.example/dns-query/dev1", true))
    }

    @Test
    fun refusesWhatIsNoAddress() {
        for (bad in listOf(
            "", "dev1.dns .example", "dns.example", "dev_1.dns.example", "-dev.dns.example",
            "a".repeat(64) + ".dns.example", "https://dns.example/other/dev1", "https://dns.example/dns-query/",
        )) {
            // The input doubles as the failure message, so a failing case names itself.
            assertNull(bad, Endpoint.parse(bad))
        }
        // Plain http passes only when the second argument is true.
        assertNull(Endpoint.parse("http://dns.example/dns-query/dev1"))
    }
}
