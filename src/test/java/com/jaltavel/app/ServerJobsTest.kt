/*
 * Runs the jobs that talk to the operator's server against OperatorServer, with TunnelBuilder
 * shadowing the VPN tunnel. Each test sets up the server's devices, names or codes, starts
 * DnsVpnService or the main screen, and waits on VpnState or the server's recorded check-ins,
 * since the service works off the test thread. server and service are kept in fields only so
 * tearDown can destroy the service and close the server after every test, failed or not.
 */
package com.jaltavel.app

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.jaltavel.stubs.OperatorServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.xbill.DNS.ARecord
import org.xbill.DNS.Message
import org.xbill.DNS.Section

/** Jobs that talk to the operator's server, against its stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunnelBuilder::class])
class ServerJobsTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set through serve, so tearDown closes whichever server a test made.
     */
    private var server: OperatorServer? = null
    private var service: ServiceController<DnsVpnService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        server?.close()
    }

    /**
     * Records the server for tearDown and hands it back for the test to use.
     */
    private fun serve(server: OperatorServer) = server.also { this.server = it }

    /**
     * The address must be in Prefs before the service starts, as the service is started with no
     * intent; startId 1 is the first start.
     */
    private fun startService(address: String) {
        Prefs.setAddress(context, address)
        service = Robolectric.buildService(DnsVpnService::class.java).create().startCommand(0, 1)
    }

    /**
     * A new main screen each time, so the status shows the current VpnState.
     */
    private fun screenStatus(): String {
        return openMain().findViewById<TextView>(R.id.status).text.toString()
    }

    /** Job 5: a query through the tunnel gets the server's answer, SERVFAIL once it is gone. */
    @Test
    fun tunnelForwardsDnsAndReportsHealth() {
        serve(OperatorServer(devices = setOf("dev1"), names = mapOf("kids.example" to "192.0.2.10")))
        startService("dev1.dns.example")
        // Health is only OK once the service has reached the server for dev1.
        waitFor("health") { VpnState.health == Health.OK }
        assertEquals(context.getString(R.string.status_on), screenStatus())

        val app = TunnelBuilder.address
        val resolver = TunnelBuilder.resolver
        val query = DnsMessage.query("kids.example", 0x0101)
        // Sent as an IP packet from the tunnel's own address to its resolver, as an app's DNS
        // query would be.
        val reply = TunnelBuilder.exchange(IpPacket.buildUdp(app, resolver, 40000, 53, query))
        // The reply comes back from the resolver on port 53 to the app's source port 40000.
        assertArrayEquals(resolver, reply.srcIp)
        assertEquals(53, reply.srcPort)
        assertEquals(40000, reply.dstPort)
        val answer = Message(reply.payload).getSection(Section.ANSWER).single() as ARecord
        assertEquals("192.0.2.10", answer.address.hostAddress)

        server!!.close()
        // With the server gone the query still gets an answer, a SERVFAIL from the service, on a
        // new source port.
        val failed = TunnelBuilder.exchange(IpPacket.buildUdp(app, resolver, 40001, 53, query))
        assertEquals(DnsMessage.RCODE_SERVFAIL, DnsMessage.rcode(failed.payload))
        // An ACTION_CHECK start is sent so the health turns UNREACHABLE and the screen says so.
        service!!.withIntent(Intent().setAction(DnsVpnService.ACTION_CHECK)).startCommand(0, 2)
        waitFor("unreachable") { VpnState.health == Health.UNREACHABLE }
        assertEquals(context.getString(R.string.status_on_unreachable), screenStatus())
    }

    @Test
    fun unknownDeviceReadsRefused() {
        // dev9 is not among the server's devices, so the health reads REFUSED.
        serve(OperatorServer(devices = setOf("dev1")))
        startService("dev9.dns.example")
        waitFor("refused") { VpnState.health == Health.REFUSED }
        assertEquals(context.getString(R.string.status_on_refused), screenStatus())
    }

    /** Job 6: check-ins as the service starts, stops and is revoked, and the setting they bring back. */
    @Test
    fun checkInsFollowTheService() {
        // The server wants blocking for dev1, so its reply to a check-in carries the setting.
        val server = serve(OperatorServer(devices = setOf("dev1")))
        server.blockShortVideos["dev1"] = true
        // Prefs.deviceName reads this global setting, so it becomes the check-in's name.
        Settings.Global.putString(context.contentResolver, Settings.Global.DEVICE_NAME, "Sam's phone")
        startService("dev1.dns.example")
        waitFor("started") { server.checkIns.isNotEmpty() }
        // deviceKey is made on first use and kept, so reading it here gives the key the service
        // sent.
        assertEquals(
            OperatorServer.CheckIn("dev1", Prefs.deviceKey(context), "Sam's phone", "on", "started"),
            server.checkIns.first(),
        )
        // The setting is copied into Prefs; with blocking wanted while ScreenSetting is not on, a
        // blur_paused check-in follows.
        waitFor("the setting mirrored and its drift reported") {
            Prefs.blockShortVideos(context) && server.checkIns.any { it.event == "blur_paused" }
        }

        // Stopping reports turned_off with protection off, and the service marks itself not
        // running.
        service!!.withIntent(Intent().setAction(DnsVpnService.ACTION_STOP)).startCommand(0, 2)
        waitFor("turned off") { server.checkIns.any { it.event == "turned_off" && it.protection == "off" } }
        assertEquals(false, VpnState.running)

        // A plain start with startId 3, then onRevoke called as the system would when the VPN is
        // taken away, which reports vpn_revoked.
        service!!.withIntent(Intent()).startCommand(0, 3)
        service!!.get().onRevoke()
        waitFor("revoked") { server.checkIns.any { it.event == "vpn_revoked" && it.protection == "off" } }
    }

    /** Job 3: a setup code enrols the phone and starts protection. */
    @Test
    fun setupCodeEnrols() {
        // The server knows one setup code, enrolling dev1 under profile "Family" with blocking on.
        serve(OperatorServer(codes = mapOf("ABCD2345" to OperatorServer.Enrolment("dev1", "Family", true))))
        val activity = openMain()
        // Lowercase with a hyphen still works, as SetupCode.normalise gives ABCD2345.
        activity.start("abcd-2345")
        // The claimed profile name shows before any PIN is asked for.
        assertEquals(activity.getString(R.string.status_code_ok, "Family"), activity.findViewById<TextView>(R.id.status).text.toString())
        answerDialog("2580", "2580")
        grantVpn(activity)
        // The PIN, the URL the server gave, the profile name and its blocking setting are all
        // saved, and DnsVpnService starts.
        assertTrue(Pin.verify("2580", Prefs.pinHash(context)))
        assertEquals("https://dns.setup.example/dns-query/dev1", Prefs.address(context))
        assertEquals("Family", Prefs.profileName(context))
        assertTrue(Prefs.blockShortVideos(context))
        assertTrue(Prefs.enabled(context))
        assertEquals(DnsVpnService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }

    /** A code still being checked when the screen turns reaches the screen shown after. */
    @Test
    fun setupCodeOutlivesRotation() {
        serve(OperatorServer(codes = mapOf("ABCD2345" to OperatorServer.Enrolment("dev1", "Family", true))))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().findViewById<EditText>(R.id.address).setText("ABCD2345")
        screen.get().findViewById<Button>(R.id.toggle).performClick()
        // Joins each checking thread, up to 10 s apiece, so the answer has arrived before the
        // screen is recreated.
        Thread.getAllStackTraces().keys.filter { it.name == "jaltavel-setup-code" }.forEach { it.join(10_000) }
        // The recreated screen must still show the answer and go on to the PIN.
        val activity = screen.recreate().get()
        assertEquals(activity.getString(R.string.status_code_ok, "Family"), activity.findViewById<TextView>(R.id.status).text.toString())
        answerDialog("2580", "2580")
        // The address is already saved after the PIN, without the VPN consent step.
        assertEquals("https://dns.setup.example/dns-query/dev1", Prefs.address(context))
    }

    @Test
    fun unknownCodesUntilTooMany() {
        // This server knows no codes, so each attempt is unknown.
        serve(OperatorServer())
        val activity = openMain()
        val layout = activity.findViewById<TextInputLayout>(R.id.address_layout)
        repeat(5) {
            activity.start("WXYZ2345")
            assertEquals(activity.getString(R.string.error_code_unknown), layout.error)
        }
        // The sixth attempt in a row is refused as too many, and nothing is saved.
        activity.start("WXYZ2345")
        assertEquals(activity.getString(R.string.error_code_too_many), layout.error)
        assertEquals("", Prefs.address(context))
    }
}
