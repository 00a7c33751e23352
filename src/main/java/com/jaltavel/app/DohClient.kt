package com.jaltavel.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Forwards DNS to YOUR server as DNS-over-HTTPS (RFC 8484): plain HTTPS/443,
 * binary wire format, `application/dns-message`.
 */
class DohClient(private val url: String) {

    fun resolve(query: ByteArray): ByteArray? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 4_000
            conn.readTimeout = 5_000
            conn.setRequestProperty("Content-Type", "application/dns-message")
            // Prefer binary; we will not render JSON even if offered.
            conn.setRequestProperty("Accept", "application/dns-message")
            conn.outputStream.use { it.write(query) }

            if (conn.responseCode != 200) {
                conn.errorStream?.close()
                return null
            }
            val body = conn.inputStream.use { it.readBytes() }
            // Bounds, not a contract: a DNS message cannot be shorter than
            // its header nor (over UDP) much longer than our buffers.
            if (body.size !in 12..MAX_ANSWER) return null
            body
        } catch (e: IOException) {
            conn.disconnect()
            null   // unreachable tunnel, blocked 443, or server down
        }
    }

    private companion object {
        /** Largest DNS answer we will relay. */
        const val MAX_ANSWER = 4096
    }
}
