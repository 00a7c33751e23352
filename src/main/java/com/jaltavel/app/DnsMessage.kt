package com.jaltavel.app

import java.io.ByteArrayOutputStream

/**
 * Just enough DNS-message handling to build a health-check query and turn a
 * send-failure into a SERVFAIL reply.
 */
object DnsMessage {

    /** A minimal standard query for one name. */
    fun query(name: String, id: Int = 0x4B1F): ByteArray {
        val out = ByteArrayOutputStream()
        // ID, flags with RD set, QDCOUNT 1, no answer, authority or additional records
        out.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        // QNAME
        for (label in name.split('.')) {
            require(label.length in 1..63) { "bad label" }
            out.write(label.length)
            out.write(label.toByteArray(Charsets.US_ASCII))
        }
        out.write(0)                       // end of name
        out.write(byteArrayOf(0, 1, 0, 1))  // QTYPE A, QCLASS IN
        return out.toByteArray()
    }

    /** RCODE of a response, or null if malformed / not a response. */
    fun rcode(response: ByteArray): Int? {
        if (response.size < HEADER || response[2].toInt() and 0x80 == 0) return null
        return response[3].toInt() and 0x0F
    }

    /**
     * SERVFAIL reply for [query]: same ID and question section, QR+RA set.
     */
    fun servfail(query: ByteArray): ByteArray? {
        val end = questionEnd(query) ?: return null
        val reply = query.copyOfRange(0, end)
        // QR=1, RD copied from query, RA=1, RCODE=SERVFAIL(2)
        reply[2] = (query[2].toInt() and 0x79 or 0x80).toByte()
        reply[3] = 0x82.toByte()
        // ANCOUNT, NSCOUNT, ARCOUNT = 0
        for (i in 6..11) reply[i] = 0
        return reply
    }

    private fun questionEnd(msg: ByteArray): Int? {
        if (msg.size < HEADER + 5 || msg[2].toInt() and 0x80 != 0) return null
        val qd = (msg[4].toInt() and 0xFF shl 8) or (msg[5].toInt() and 0xFF)
        if (qd != 1) return null
        var i = HEADER
        while (true) {
            if (i >= msg.size) return null
            val b = msg[i].toInt() and 0xFF
            when {
                b == 0 -> return if (i + 5 <= msg.size) i + 5 else null
                b and 0xC0 != 0 -> return null // compression in a question is illegal; bail
                else -> i += b + 1
            }
        }
    }

    private const val HEADER = 12
    const val RCODE_SERVFAIL = 2
    const val RCODE_REFUSED = 5
    const val RCODE_NOERROR = 0
}
