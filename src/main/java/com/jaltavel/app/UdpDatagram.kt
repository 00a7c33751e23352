package com.jaltavel.app

/** One UDP datagram. */
class UdpDatagram(
    val srcIp: ByteArray,
    val dstIp: ByteArray,
    val srcPort: Int,
    val dstPort: Int,
    val payload: ByteArray,
)
