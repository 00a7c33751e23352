package com.jaltavel.app

import java.net.URI

/**
 * The one server address an operator configures. Two forms are accepted,
 * both normalized down to the full `https://host/dns-query/<device-name>` URL:
 *
 *  - a bare hostname: `dns.example.com`
 *  - a full URL: `https://dns.example.com/dns-query/dns01`
 *
 * A bare hostname always becomes an `https` URL; plain `http` is only
 * accepted as a typed-out full URL, and only when allowed.
 */
object Endpoint {

    private val LABEL = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

    /**
     * The full `https://host/dns-query/<device-name>` URL [input] names, or
     * null if it is not recognizable as either form above.
     */
    fun parse(input: String, allowHttp: Boolean = false): String? {
        val s = input.trim()
        if (s.isEmpty() || s.any { it.isWhitespace() }) return null

        return when {
            s.startsWith("https://", ignoreCase = true) ||
                s.startsWith("http://", ignoreCase = true) -> parseUrl(s, allowHttp)
            else -> parseHostname(s.lowercase())
        }
    }

    /**
     * A bare hostname like `dns01.dns.example`: everything after the first
     * label is the server, the first label is this device's name.
     */
    private fun parseHostname(host: String): String? {
        val labels = host.split('.')
        if (labels.size < 3) return null
        if (labels.any { !LABEL.matches(it) }) return null
        val base = labels.drop(1).joinToString(".")
        val name = labels.first()
        return "https://$base/dns-query/$name"
    }

    /** The full-URL form of [parse]. */
    private fun parseUrl(url: String, allowHttp: Boolean): String? {
        val uri = try { URI(url) } catch (e: Exception) { return null }
        if (uri.scheme.equals("http", ignoreCase = true) && !allowHttp) return null
        val host = uri.host?.lowercase() ?: return null
        if (host.isEmpty() || host.split('.').any { !LABEL.matches(it) }) return null
        val path = uri.rawPath ?: return null
        val prefix = "/dns-query/"
        // Only paths under the prefix are accepted; removePrefix leaves any
        // other path unchanged.
        val name = path.removePrefix(prefix)
        if (name == path) return null
        val device = name.trimEnd('/')
        if (!LABEL.matches(device)) return null
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return "${uri.scheme.lowercase()}://${host}${port}${prefix}${device}"
    }
}
