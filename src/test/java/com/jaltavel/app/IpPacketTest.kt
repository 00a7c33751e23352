/*
 * Builds IPv4/UDP packets with buildUdp and checks that parseUdp reads them back and refuses what
 * it cannot handle.
 */
package com.jaltavel.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IpPacketTest {

    private val app = byteArrayOf(10, 0, 0, 2)
    private val resolver = byteArrayOf(10, 0, 0, 53)
    private val payload = "question".toByteArray()

    @Test
    fun builtPacketParsesBack() {
        val packet = IpPacket.buildUdp(app, resolver, 40000, 53, payload)
        // Seven extra bytes after the packet must not reach the payload, so parseUdp has to size
        // it from the headers, not from the buffer.
        val udp = IpPacket.parseUdp(packet + ByteArray(7), packet.size + 7)!!
        assertArrayEquals(app, udp.srcIp)
        assertArrayEquals(resolver, udp.dstIp)
        assertEquals(40000, udp.srcPort)
        assertEquals(53, udp.dstPort)
        assertArrayEquals(payload, udp.payload)
        // Summing a 20-byte IPv4 header that holds a correct checksum gives 0.
        assertEquals(0, IpPacket.checksum(packet, 0, 20, 0))
    }

    @Test
    fun refusesFragmentsOtherProtocolsAndShortBuffers() {
        val packet = IpPacket.buildUdp(app, resolver, 40000, 53, payload)
        // Byte 7 is the low byte of the fragment offset, so 8 marks a later fragment; byte 9 is
        // the protocol field.
        val fragment = packet.copyOf().also { it[7] = 8 }
        assertNull(IpPacket.parseUdp(fragment, fragment.size))
        val tcp = packet.copyOf().also { it[9] = 6 }
        assertNull(IpPacket.parseUdp(tcp, tcp.size))
        // 27 bytes are one short of a 20-byte IP header plus an 8-byte UDP header.
        assertNull(IpPacket.parseUdp(packet, 27))
    }
}
