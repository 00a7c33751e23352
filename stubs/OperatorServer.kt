/*
 * Stand-in for the operator's server, which can't be had here: the claim, DNS-over-HTTPS and
 * heartbeat endpoints the app talks to. It serves HTTPS on loopback with the certificate the
 * build makes (system property stub.keystore) and computes each reply from its request.
 * Compiled with the tests only.
 */
package com.jaltavel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The operator's server.
 *
 * @param codes setup codes it hands out, each to an [Enrolment]
 * @param devices device names (the last part of a DoH address) it answers DNS for
 * @param names host names it resolves, each to its IPv4 address
 */
class OperatorServer(
    private val codes: Map<String, Enrolment> = emptyMap(),
    private val devices: Set<String> = emptySet(),
    private val names: Map<String, String> = emptyMap(),
    port: Int = 443,
) : AutoCloseable {

    /** What a setup code enrols a phone as. */
    data class Enrolment(val device: String, val profileName: String, val blockShortVideos: Boolean)

    /** One heartbeat as it came in. */
    data class CheckIn(val clientId: String, val deviceKey: String, val name: String, val protection: String, val event: String)

    /** Every check-in, in the order they came. */
    val checkIns = CopyOnWriteArrayList<CheckIn>()

    /** The short-video setting held for each client id; a client not here gets no setting. */
    val blockShortVideos = ConcurrentHashMap<String, Boolean>()

    private val unknownCodes = AtomicInteger()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls())
        executor = Executors.newCachedThreadPool()
        createContext("/v1/claim") { reply(it) { claim(it) } }
        createContext("/dns-query/") { reply(it) { dns(it) } }
        createContext("/jaltavel/heartbeat") { reply(it) { heartbeat(it) } }
        start()
    }

    override fun close() = server.stop(0)

    private class Answer(val status: Int, val type: String = "application/json", val body: ByteArray = ByteArray(0))

    private fun reply(exchange: HttpExchange, handle: (HttpExchange) -> Answer) {
        val answer = if (exchange.requestMethod == "POST") handle(exchange) else Answer(405)
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        if (answer.body.isNotEmpty()) exchange.responseBody.use { it.write(answer.body) }
        exchange.close()
    }

    /** After five unknown codes every claim is refused as too many. */
    private fun claim(exchange: HttpExchange): Answer {
        if (unknownCodes.get() >= 5) return Answer(429)
        val body = exchange.requestBody.readBytes().decodeToString()
        val enrolment = field(body, "code")?.let(codes::get)
            ?: return Answer(404).also { unknownCodes.incrementAndGet() }
        val host = exchange.requestHeaders.getFirst("Host")
        val json = """{"dohUrl":"https://$host/dns-query/${enrolment.device}",""" +
            """"profileName":"${enrolment.profileName}","blockShortVideos":${enrolment.blockShortVideos}}"""
        return Answer(200, body = json.toByteArray())
    }

    /** NOERROR with an A record for a name in the table, NXDOMAIN otherwise, REFUSED for an unknown device. */
    private fun dns(exchange: HttpExchange): Answer {
        val query = try {
            Message(exchange.requestBody.readBytes())
        } catch (e: java.io.IOException) {
            return Answer(400)
        }
        val device = exchange.requestURI.path.removePrefix("/dns-query/")
        val response = Message(query.header.id)
        response.header.setFlag(Flags.QR.toInt())
        if (query.header.getFlag(Flags.RD.toInt())) response.header.setFlag(Flags.RD.toInt())
        response.header.setFlag(Flags.RA.toInt())
        val question = query.question
        if (question != null) response.addRecord(question, Section.QUESTION)
        val address = question?.name?.toString(true)?.let(names::get)
        response.header.rcode = when {
            device !in devices -> Rcode.REFUSED
            address == null -> Rcode.NXDOMAIN
            else -> Rcode.NOERROR
        }
        if (response.header.rcode == Rcode.NOERROR) {
            response.addRecord(ARecord(question!!.name, DClass.IN, 60, InetAddress.getByName(address)), Section.ANSWER)
        }
        return Answer(200, "application/dns-message", response.toWire())
    }

    private fun heartbeat(exchange: HttpExchange): Answer {
        val body = exchange.requestBody.readBytes().decodeToString()
        val checkIn = CheckIn(
            clientId = field(body, "clientId") ?: return Answer(400),
            deviceKey = field(body, "deviceKey") ?: return Answer(400),
            name = field(body, "name") ?: return Answer(400),
            protection = field(body, "protection") ?: return Answer(400),
            event = field(body, "event") ?: return Answer(400),
        )
        checkIns.add(checkIn)
        val setting = blockShortVideos[checkIn.clientId]
        val json = if (setting == null) "{}" else """{"blockShortVideos":$setting}"""
        return Answer(200, body = json.toByteArray())
    }

    private companion object {
        const val PASSWORD = "changeit"

        /** One string field of a flat JSON object, its escapes undone. */
        fun field(json: String, name: String): String? =
            Regex("\"$name\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(json)?.groupValues?.get(1)
                ?.replace(Regex("\\\\u([0-9a-fA-F]{4})|\\\\(.)")) {
                    it.groupValues[1].takeIf(String::isNotEmpty)?.toInt(16)?.toChar()?.toString() ?: it.groupValues[2]
                }

        fun tls(): SSLContext {
            val keys = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("stub.keystore")).use { keys.load(it, PASSWORD.toCharArray()) }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            managers.init(keys, PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        }
    }
}
