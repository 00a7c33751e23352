package com.jaltavel.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Enrolment by pairing code.  A person types a short code on their phone; the code is sent to
 * the Jaltavel server they already use for DNS, which answers with the dohUrl and profile.
 *
 * No Android imports, no state.  Fully testable on the JVM.
 */
object SetupCode {

    /** Number of characters in a code, once separators are stripped. */
    private const val LENGTH = 8

    /**
     * Characters a code may use.  0, O, 1, I and L are left out because people misread them
     * when reading a code back.
     */
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /** What the server hands back, once [parse] has checked it. */
    data class Claim(
        val dohUrl: String,
        val profileName: String,
        val blockShortVideos: Boolean,
    )

    /** Either a usable claim or a reason it failed. */
    sealed interface Result {
        data class Ok(val claim: Claim) : Result

        /** A code that isn't 8 unambiguous characters, or one the server refused.  The first is
         *  caught before the network.  Every refusal lands in this one bucket, so a guesser
         *  can't tell which kind of wrong code they hit. */
        data object Unknown : Result

        /** The server couldn't be reached, or answered with nothing usable. */
        data object Unreachable : Result

        /** Too many wrong guesses.  The only failure that means anything different. */
        data object TooMany : Result
    }

    /**
     * Syntactic check only.  Returns the upper-cased code, or null when it isn't exactly
     * [LENGTH] characters from [ALPHABET].
     */
    fun normalise(input: String): String? {
        val raw = input.uppercase()
        // Strip everything that isn't a letter or digit -- spaces a person adds for legibility,
        // dashes and the like -- then demand exactly LENGTH ALPHABET characters and nothing
        // left over.
        val body = raw.filter { it.isLetterOrDigit() }
        return body.takeIf { it.length == LENGTH && it.all(ALPHABET::contains) }
    }

    /** True when [input] is a code rather than a server address -- anything with a dot counts
     *  as an address. */
    fun looksLikeCode(input: String): Boolean = !input.contains('.') && normalise(input) != null

    fun claimUrl(server: String): String = server.trimEnd('/') + "/v1/claim"

    /** The request body, built by hand: the code has already been through [normalise]. */
    fun body(code: String): String = """{"code":"$code"}"""

    /**
     * Parse and validate the server's reply:
     *  - the dohUrl must pass [Endpoint.parse] and be hosted BY the server the request went to;
     *  - the profile name is cut down to printable characters and at most 40 of them.
     */
    fun parse(json: String, server: String, allowHttp: Boolean = false): Claim? {
        val doh = string(json, "dohUrl") ?: return null
        val dohUrl = Endpoint.parse(doh, allowHttp) ?: return null
        if (!sameServer(dohUrl, server)) return null
        val name = string(json, "profileName")
            ?.filter { it.code >= 0x20 }            // one line, no control bytes
            ?.take(40)
            ?: return null
        val short = Regex("\"blockShortVideos\"\\s*:\\s*(true|false)")
            .find(json)?.groupValues?.get(1) == "true"
        return Claim(dohUrl = dohUrl, profileName = name, blockShortVideos = short)
    }

    /**
     * A dohUrl on the host and port the user enrolled with is the same server.  What must NOT
     * match is a different host, or a different port on ours.
     */
    internal fun sameServer(dohUrl: String, requestedServer: String): Boolean = runCatching {
        val doh = java.net.URI(dohUrl)
        val ours = java.net.URI(requestedServer.trimEnd('/'))
        doh.host != null && doh.host.equals(ours.host, ignoreCase = true) && doh.port == ours.port
    }.getOrDefault(false)

    /** Minimal scan for `"field":"value"`.  Not a general JSON parser: it only has to read two
     *  known string fields. */
    internal fun string(json: String, field: String): String? {
        val m = Regex("\"${Regex.escape(field)}\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
            .find(json) ?: return null
        return m.groupValues[1]
            .replace(Regex("\\\\(u[0-9a-fA-F]{4}|.)")) { r ->
                val e = r.groupValues[1]
                when {
                    e.startsWith("u") && e.length == 5 -> e.substring(1).toInt(16).toChar().toString()
                    e == "n" -> "\n"
                    e == "t" -> "\t"
                    else -> e
                }
            }
    }

    /**
     * POST the code to the server the person already uses.  Blocking -- call from a
     * background thread.
     *
     * The [server] argument, not anything in the reply, is the only host we ever connect to.
     */
    fun claim(server: String, code: String, allowHttp: Boolean = false): Result {
        val normal = normalise(code) ?: return Result.Unknown
        val conn = try {
            URL(claimUrl(server)).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return Result.Unreachable
        }
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body(normal).toByteArray()) }
            return when (conn.responseCode) {
                200 -> {
                    val reply = conn.inputStream.bufferedReader().use { it.readText() }
                    parse(reply, server, allowHttp)?.let(Result::Ok) ?: Result.Unreachable
                }
                429 -> { conn.errorStream?.close(); Result.TooMany }
                else -> { conn.errorStream?.close(); Result.Unknown }  // every other status is ONE outcome
            }
        } catch (_: IOException) {
            return Result.Unreachable
        } finally {
            conn.disconnect()
        }
    }
}
