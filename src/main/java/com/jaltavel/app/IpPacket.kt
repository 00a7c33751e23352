/*
 * Parses inbound IPv4 packets into UdpDatagram and builds outbound IPv4/UDP packets. Both
 * directions use the big-endian u16/put16 helpers and the shared one's-complement checksum.
 * parseUdp rejects anything that is not a single unfragmented UDP packet with consistent lengths.
 * buildUdp always writes a 20-byte header without options.
 */
package com.jaltavel.app

/**
 * Hand-rolled IPv4/UDP framing.
 */
object IpPacket {

    private const val PROTO_UDP = 17
    private const val IPV4_HEADER = 20
    private const val UDP_HEADER = 8

    fun parseUdp(buf: ByteArray, length: Int): UdpDatagram? {
        // Too short for IPv4 + UDP headers, or longer than the buffer.
        if (length < IPV4_HEADER + UDP_HEADER || length > buf.size) return null

        val version = (buf[0].toInt() shr 4) and 0xf
        if (version != 4) return null
        // IHL counts 32-bit words, so 0x45 gives 20 bytes and 0x46 gives 24 with options.
        val ipHeader = (buf[0].toInt() and 0xf) * 4
        if (ipHeader < IPV4_HEADER || length < ipHeader + UDP_HEADER) return null
        if (buf[9].toInt() and 0xff != PROTO_UDP) return null

        val totalLength = u16(buf, 2)
        // Bytes past totalLength, such as link padding, are ignored.
        if (totalLength > length || totalLength < ipHeader + UDP_HEADER) return null

        // Fragments carry the headers on the first piece only; we can't
        // reassemble, so drop rather than guess.
        val fragField = u16(buf, 6)
        // The mask keeps MF (0x2000) and the 13-bit offset but not DF (0x4000). So 0x4000 passes,
        // while any offset or MF rejects the packet.
        if (fragField and 0x3fff != 0) return null

        val udpLength = u16(buf, ipHeader + 4)
        // The payload is sliced by udpLength. With ipHeader 20 and udpLength 40, it is bytes 28
        // until 60.
        if (udpLength < UDP_HEADER || ipHeader + udpLength > totalLength) return null

        return UdpDatagram(
            srcIp = buf.copyOfRange(12, 16),
            dstIp = buf.copyOfRange(16, 20),
            srcPort = u16(buf, ipHeader),
            dstPort = u16(buf, ipHeader + 2),
            payload = buf.copyOfRange(ipHeader + UDP_HEADER, ipHeader + udpLength),
        )
    }

    /** Builds a complete IPv4+UDP packet carrying [payload] from [srcIp]:[srcPort] to [dstIp]:[dstPort]. */
    fun buildUdp(srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
        require(srcIp.size == 4 && dstIp.size == 4) { "IPv4 addresses must be 4 bytes" }

        val udpLength = UDP_HEADER + payload.size
        val totalLength = IPV4_HEADER + udpLength
        // This means a payload over 65507 bytes is rejected.
        if (totalLength > 0xffff) throw IllegalArgumentException("packet too large")
        val out = ByteArray(totalLength)

        // IPv4 header.
        out[0] = 0x45                         // version 4, IHL 5
        put16(out, 2, totalLength)
        put16(out, 6, 0x4000)                 // don't fragment
        out[8] = 64                           // TTL
        out[9] = PROTO_UDP.toByte()
        srcIp.copyInto(out, 12)
        dstIp.copyInto(out, 16)
        // Computed while bytes 10-11 are still zero, as the checksum requires.
        put16(out, 10, checksum(out, 0, IPV4_HEADER, 0))

        // UDP header.  Checksum covers a pseudo-header of the addresses.
        put16(out, 20, srcPort)
        put16(out, 22, dstPort)
        put16(out, 24, udpLength)
        payload.copyInto(out, IPV4_HEADER + UDP_HEADER)

        var pseudo = 0L
        // The pseudo-header is the source and destination addresses as four 16-bit words, followed
        // by the protocol and the UDP length.
        pseudo += u16(out, 12) + u16(out, 14) + u16(out, 16) + u16(out, 18)
        pseudo += PROTO_UDP
        pseudo += udpLength
        // Covers the UDP header, with its checksum field still zero, plus the payload.
        val udpChecksum = checksum(out, IPV4_HEADER, udpLength, pseudo)
        // RFC 768: a computed 0 is sent as all-ones -- 0 means "no checksum".
        put16(out, 26, if (udpChecksum == 0) 0xffff else udpChecksum)

        return out
    }

    /**
     * Sums big-endian 16-bit words and pads an odd trailing byte as the high byte. It then folds
     * carries and inverts the result. For example, 0x12345 folds to 0x2346 and returns 0xdcb9.
     */
    fun checksum(data: ByteArray, off: Int, len: Int, initial: Long): Int {
        var sum = initial
        val end = off + len
        var i = off
        while (i + 1 < end) {
            sum += ((data[i].toInt() and 0xff) shl 8) or (data[i + 1].toInt() and 0xff)
            i += 2
        }
        if (i < end) sum += (data[i].toInt() and 0xff) shl 8
        // Loops because a single fold can itself carry.
        while (sum shr 16 != 0L) sum = (sum and 0xffff) + (sum shr 16)
        return (sum.inv() and 0xffff).toInt()
    }

    private fun u16(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xff) shl 8) or (b[o + 1].toInt() and 0xff)

    /**
     * Only the low 16 bits are written, so a port of 70000 is stored as 4464.
     */
    private fun put16(b: ByteArray, o: Int, v: Int) {
        b[o] = (v shr 8).toByte()
        b[o + 1] = v.toByte()
    }
}
