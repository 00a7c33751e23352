package com.jaltavel.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowDialog
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

/** Opens the main screen as the launcher does. */
fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Types [text] into the address field and presses Start, waiting while a setup code is claimed. */
fun MainActivity.start(text: String) {
    findViewById<EditText>(R.id.address).setText(text)
    val toggle = findViewById<Button>(R.id.toggle)
    toggle.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    waitFor("the claim") { toggle.isEnabled }
}

/** Runs the main looper until [done] holds, failing after ten seconds. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The dialog on top, its fields filled with [values] and its positive button pressed. */
fun answerDialog(vararg values: String) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    val fields = mutableListOf<EditText>()
    fun collect(view: View) {
        if (view is EditText) fields.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
    }
    collect(dialog.window!!.decorView)
    values.forEachIndexed { i, value -> fields[i].setText(value) }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Continues past the VPN explanation and grants the system's VPN consent. */
fun grantVpn(activity: MainActivity) {
    answerDialog()
    val consent = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Robolectric's device policy shadow with the always-on VPN setting that it lacks. */
@Implements(DevicePolicyManager::class)
class AlwaysOnDevicePolicy : ShadowDevicePolicyManager() {
    private var alwaysOn: String? = null

    @Implementation
    protected fun setAlwaysOnVpnPackage(admin: ComponentName, vpnPackage: String?, lockdown: Boolean) {
        alwaysOn = vpnPackage
    }

    @Implementation
    protected fun getAlwaysOnVpnPackage(admin: ComponentName): String? = alwaysOn
}

/**
 * Robolectric has no VPN tunnel: establish() hands back one end of a connected loopback UDP
 * pair, and [TunnelBuilder.app] is the other end, where the test writes packets and reads replies.
 */
@Implements(VpnService.Builder::class)
class TunnelBuilder {

    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        Companion.address = InetAddress.getByName(address).address
        return builder
    }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder {
        resolver = InetAddress.getByName(address).address
        return builder
    }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val service = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        val app = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        service.connect(app.localSocketAddress)
        app.connect(service.localAddress)
        Companion.app = app
        Companion.service = service
        val fd = service.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(service)
        return ParcelFileDescriptor(fd as FileDescriptor)
    }

    companion object {
        lateinit var app: DatagramSocket

        /** Held so that the service's end is not collected, which would close it, while in use. */
        private var service: DatagramChannel? = null

        /** The phone's address in the tunnel, and the one DNS server it is given. */
        lateinit var address: ByteArray
        lateinit var resolver: ByteArray

        /** Sends [packet] into the tunnel and returns the next UDP datagram that comes out. */
        fun exchange(packet: ByteArray): UdpDatagram {
            app.send(DatagramPacket(packet, packet.size))
            val reply = DatagramPacket(ByteArray(4096), 4096)
            app.receive(reply)
            return IpPacket.parseUdp(reply.data, reply.length)!!
        }
    }
}
