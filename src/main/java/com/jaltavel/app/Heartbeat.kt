package com.jaltavel.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Heartbeat {
    const val INTERVAL_MINUTES = 10L

    /**
     * Group 1 is the scheme, group 2 the host with an optional port, and group 3 the client id.
     * Only lowercase is accepted, so an uppercase host yields null.
     */
    private val DOH = Regex("""^(https?)://([a-z0-9.-]+(?::\d{1,5})?)/dns-query/([a-z0-9-]{1,63})$""")
    private val KEY = Regex("""^[A-Za-z0-9_-]{8,64}$""")

    fun url(dohUrl: String): String? {
        val m = DOH.matchEntire(dohUrl) ?: return null
        return "${m.groupValues[1]}://${m.groupValues[2]}/jaltavel/heartbeat"
    }

    fun clientId(dohUrl: String): String? = DOH.matchEntire(dohUrl)?.groupValues?.get(3)

    enum class Event(val wire: String) {
        STARTED("started"),
        HEARTBEAT("heartbeat"),
        TURNED_OFF("turned_off"),
        VPN_REVOKED("vpn_revoked"),
        SCREEN_SETTING_OFF("blur_paused"),
        SCREEN_SETTING_ON("blur_resumed"),
    }

    /** Rejects a malformed device key instead of sending it. */
    fun body(clientId: String, deviceKey: String, deviceName: String, protectionOn: Boolean, event: Event): String {
        // This throws IllegalArgumentException, which send does not catch because it only catches
        // IOException.
        require(KEY.matches(deviceKey)) { "bad device key" }
        // Removes C0 control characters and DEL, trims, and caps the name at 60 characters. A name
        // left empty is replaced by "Android phone" below.
        val name = deviceName.filterNot { it.code < 0x20 || it.code == 0x7f }.trim().take(60)
        return buildString {
            append("{")
            append("\"clientId\":").append(json(clientId)).append(",")
            append("\"deviceKey\":").append(json(deviceKey)).append(",")
            append("\"name\":").append(json(name.ifEmpty { "Android phone" })).append(",")
            append("\"platform\":\"android\",")
            append("\"protection\":\"").append(if (protectionOn) "on" else "off").append("\",")
            append("\"event\":\"").append(event.wire).append("\"")
            append("}")
        }
    }

    private fun json(s: String): String {
        val out = StringBuilder("\"")
        for (c in s) when {
            c == '"' -> out.append("\\\"")
            c == '\\' -> out.append("\\\\")
            c.code < 0x20 -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
        return out.append('"').toString()
    }

    /** Settings returned with a heartbeat; [blockShortVideos] is null when the reply doesn't carry it. */
    data class Reply(val blockShortVideos: Boolean?)

    /**
     * This is a regex search, not a JSON parse. The first match anywhere wins, and a missing or
     * non-boolean value gives null.
     */
    fun parseReply(json: String): Reply = Reply(
        Regex("""\"blockShortVideos\"\s*:\s*(true|false)""").find(json)?.groupValues?.get(1)?.toBooleanStrict(),
    )

    /** Returns the parsed reply, null if nothing usable came back. */
    fun send(dohUrl: String, deviceKey: String, deviceName: String, protectionOn: Boolean, event: Event): Reply? {
        val target = url(dohUrl) ?: return null
        val cid = clientId(dohUrl) ?: return null
        /**
         * No network traffic happens yet. The connection is made when outputStream is opened
         * below.
         */
        val conn = URL(target).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 5000; readTimeout = 5000
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body(cid, deviceKey, deviceName, protectionOn, event).toByteArray()) }
            // errorStream can be null, hence the ?. call.
            if (conn.responseCode != 200) { conn.errorStream?.close(); null }
            else parseReply(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (_: IOException) {
            null
        } finally {
            // Runs on every path, including after a caught IOException.
            conn.disconnect()
        }
    }
}
