package com.jaltavel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The DNS tunnel:
 *
 *  - Captures ONLY port-53 traffic addressed to our fake resolver IP.
 *  - Everything else flows untouched.
 *  - DNS is forwarded to YOUR host over DoH on port 443.
 */
class DnsVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null
    private var reader: Thread? = null
    private var pool: ExecutorService? = null
    private var beats: ScheduledExecutorService? = null
    private var client: DohClient? = null
    private var dohUrl: String? = null

    @Volatile private var running = false

    /**
     * Incremented on every (re)build and stop. readLoop() captures its own
     * value at start and stops the moment it no longer matches.
     */
    @Volatile private var generation = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        when (intent?.action) {
            ACTION_STOP -> {
                checkIn(false, Heartbeat.Event.TURNED_OFF)
                stopProtection()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_CHECK -> if (running) checkHealth()
            else -> if (!running && !startProtection()) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(); return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.vpn_channel),
                NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val note = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.vpn_note_title))
            .setContentText(getString(R.string.vpn_note_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTE_ID, note)
        }
    }

    private fun startProtection(): Boolean {
        val url = Endpoint.parse(Prefs.address(this)) ?: run {
            Log.w(TAG, "")
            return false
        }

        val builder = Builder()
            .setSession("")
            .addAddress(TUNNEL_ADDRESS, 32)
            .addDnsServer(DNS_ADDRESS)
            // Capture the resolver, nothing else. Everything else stays untouched
            // because every packet the OS sends is addressed elsewhere.
            .addRoute(DNS_ADDRESS, 32)
            .setMtu(MTU)
            // The read loop blocks in read() rather than polling.
            .setBlocking(true)
        try {
            builder.addDisallowedApplication(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "", e); return false
        }
        val fd = builder.establish() ?: return false   // null = VPN permission lost/not granted

        val doh = DohClient(url)
        val workers = Executors.newFixedThreadPool(WORKERS)
        val gen = ++generation
        tunnel = fd; client = doh; pool = workers; running = true
        VpnState.running = true
        VpnState.health = Health.UNKNOWN
        reader = Thread({ readLoop(fd, doh, workers, gen) }, "").apply { start() }

        // First query: prove the tunnel is alive.
        checkHealth()
        dohUrl = url
        beats = Executors.newSingleThreadScheduledExecutor().apply {
            execute { sendBeat(url, true, Heartbeat.Event.STARTED) }
            scheduleWithFixedDelay(
                { sendBeat(url, true, Heartbeat.Event.HEARTBEAT) },
                Heartbeat.INTERVAL_MINUTES, Heartbeat.INTERVAL_MINUTES, TimeUnit.MINUTES)
        }
        return true
    }

    /** Send one check-in and, on a reply, mirror the operator's setting locally. */
    private fun sendBeat(doh: String, protectionOn: Boolean, event: Heartbeat.Event) {
        val reply = Heartbeat.send(doh, Prefs.deviceKey(this), Prefs.deviceName(this),
            protectionOn, event)
        // The operator's setting is the authority; follow it.
        if (reply == null) Log.i(TAG, event.wire)
        reply?.blockShortVideos?.let { Prefs.setBlockShortVideos(this, it) }
        reportScreenSetting()
    }

    /**
     * Tell the operator when this device's own short-video screen setting drifts
     * from what the operator asked.
     */
    private fun reportScreenSetting() {
        val wanted = Prefs.blockShortVideos(this)
        val currentlyOff = wanted && !ScreenSetting.enabled(this)
        if (currentlyOff == Prefs.screenSettingReportedOff(this)) return

        val doh = dohUrl ?: return
        val event = if (currentlyOff) Heartbeat.Event.SCREEN_SETTING_OFF
                    else Heartbeat.Event.SCREEN_SETTING_ON
        if (Heartbeat.send(doh, Prefs.deviceKey(this), Prefs.deviceName(this),
                protectionOn = true, event = event) != null) {
            Prefs.setScreenSettingReportedOff(this, currentlyOff)
        }
    }

    /** Fire-and-forget check-in, off the main thread. */
    private fun checkIn(protectionOn: Boolean, event: Heartbeat.Event) {
        val url = dohUrl ?: Endpoint.parse(Prefs.address(this)) ?: return
        Thread({ sendBeat(url, protectionOn, event) }, "").start()
    }

    /** One real lookup through the wire path: are we still really here? */
    private fun checkHealth() {
        val doh = client ?: return
        val gen = generation
        try {
            pool?.execute {
                val ok = doh.resolve(DnsMessage.query(HEALTH_CHECK_NAME))
                // A stop or rebuild since this lookup began owns the status now.
                if (gen != generation) return@execute
                VpnState.health = when {
                    ok == null -> Health.UNREACHABLE
                    DnsMessage.rcode(ok) == DnsMessage.RCODE_REFUSED -> Health.REFUSED
                    else -> Health.OK
                }
            }
        } catch (e: RejectedExecutionException) {
            // pool already shut down; the health state is now stale either way
        }
    }

    private fun readLoop(fd: ParcelFileDescriptor, doh: DohClient,
                         workers: ExecutorService, gen: Int) {
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        val buf = ByteArray(MTU + 100)
        val resolverIp = addrBytes(DNS_ADDRESS)

        while (running && gen == generation) {
            val n = try { input.read(buf) } catch (e: IOException) { break }
            if (n < 0 || !running || gen != generation) break
            val pkt = IpPacket.parseUdp(buf, n) ?: continue
            if (pkt.dstPort != 53 || !pkt.dstIp.contentEquals(resolverIp)) continue
            try {
                workers.execute { answer(pkt, doh, output) }
            } catch (e: RejectedExecutionException) {
                break   // pool shut down out from under us mid-stop
            }
        }
    }

    private fun answer(q: UdpDatagram, doh: DohClient, out: FileOutputStream) {
        // On any failure, or a reply too big for one datagram, answer with SERVFAIL so the app's
        // resolver fails fast rather than timing out.
        val reply = doh.resolve(q.payload)?.takeIf { it.size <= MAX_UDP_REPLY }
            ?: DnsMessage.servfail(q.payload) ?: return
        if (reply.size > MAX_UDP_REPLY) return
        // Swap to reach the app: the resolver becomes the source, the app the destination.
        val packet = IpPacket.buildUdp(
            q.dstIp, q.srcIp, q.dstPort, q.srcPort, reply
        )
        try {
            synchronized(out) { out.write(packet) }
        } catch (e: IOException) {
            // tunnel went away mid-flight; nothing to do
        }
    }

    private fun stopProtection() {
        running = false
        generation++     // orphans any readLoop() still blocked in read()
        // Status is cleared before this returns.
        VpnState.running = false
        VpnState.health = Health.UNKNOWN
        pool?.shutdownNow(); pool = null
        beats?.shutdownNow(); beats = null
        client = null
        try { tunnel?.close() } catch (e: IOException) { /* already gone */ }
        tunnel = null
        reader?.interrupt(); reader = null
    }

    override fun onRevoke() {
        // Record the revocation before tearing down.
        checkIn(false, Heartbeat.Event.VPN_REVOKED)
        stopProtection()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopProtection()
        super.onDestroy()
    }

    /** Dotted IPv4 address to its four bytes. */
    private fun addrBytes(ip: String): ByteArray =
        ip.split('.').map { it.toInt().toByte() }.toByteArray()

    companion object {
        const val ACTION_STOP = "com.jaltavel.app.STOP"
        const val ACTION_CHECK = "com.jaltavel.app.CHECK"

        private const val TUNNEL_ADDRESS = "10.111.222.1"
        private const val DNS_ADDRESS = "10.111.222.53"    // the only DNS server the device knows
        private const val MTU = 1500
        private const val MAX_UDP_REPLY = 1472           // MTU minus IP + UDP headers
        private const val WORKERS = 8
        private const val NOTE_ID = 7
        private const val CHANNEL = "protection"
        private const val HEALTH_CHECK_NAME = "example.com"
        private const val TAG = "JaltavelVpn"
    }
}
