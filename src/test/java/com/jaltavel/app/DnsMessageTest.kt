/*
 * Checks DnsMessage against one fixed query for "a.example" with id 0x1234: the query's exact
 * bytes, reading an rcode only from replies, and turning a query into a SERVFAIL reply.
 */
package com.jaltavel.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DnsMessageTest {

    private val query = DnsMessage.query("a.example", 0x1234)

    @Test
    fun queryHasHeaderAndOneQuestion() {
        // Id 0x1234 first, then the flags, then a question count of 1 with the other three counts
        // 0.
        val header = byteArrayOf(0x12, 0x34, 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0)
        val question = byteArrayOf(1, 'a'.code.toByte(), 7) + "example".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        assertArrayEquals(header + question, query)
    }

    @Test
    fun rcodeOnlyOfAReply() {
        assertNull(DnsMessage.rcode(query))
        // Setting the top bit of byte 2, the DNS reply flag, makes it a reply; the low four bits
        // of byte 3 then carry the rcode.
        val refused = query.copyOf().also { it[2] = 0x81.toByte(); it[3] = 0x85.toByte() }
        assertEquals(DnsMessage.RCODE_REFUSED, DnsMessage.rcode(refused))
    }

    @Test
    fun servfailKeepsIdAndQuestion() {
        val reply = DnsMessage.servfail(query)!!
        assertEquals(query.size, reply.size)
        assertArrayEquals(query.copyOfRange(0, 2), reply.copyOfRange(0, 2))
        assertArrayEquals(query.copyOfRange(4, query.size), reply.copyOfRange(4, reply.size))
        assertEquals(0x81, reply[2].toInt() and 0xff)
        assertEquals(0x82, reply[3].toInt() and 0xff)
        assertEquals(DnsMessage.RCODE_SERVFAIL, DnsMessage.rcode(reply))
        // A message that is already a reply is not turned into a SERVFAIL again.
        assertNull(DnsMessage.servfail(reply))
    }
}
