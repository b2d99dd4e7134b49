package app.welbeno.android.net

import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import app.welbeno.android.Haptics
import app.welbeno.android.data.AppSettings
import app.welbeno.android.data.SampleProfile

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Browses the LAN over mDNS for deck hosts, shows discovered hosts for a manual pick, persists
 * that pick in shared preferences, and auto-connects.
 *
 * The TCP socket lives here (not in the UI) so it outlives any single screen. A ping keepalive
 * is sent periodically while connected.
 */
class ConnectionManager private constructor(private val context: Context) {

    /** A host found on the LAN, surfaced to the per-host picker. */
    data class DiscoveredHost(val name: String, val address: InetAddress, val port: Int)

    /** Connection lifecycle. [Searching] = browsing for a host. */
    sealed class Status {
        data object Searching : Status()
        data class Connecting(val hostName: String) : Status()
        data class Connected(val hostName: String) : Status()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _status = MutableStateFlow<Status>(Status.Searching)
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _profile = MutableStateFlow<DeckProfile?>(null)
    val profile: StateFlow<DeckProfile?> = _profile.asStateFlow()

    private val _keyOverrides = MutableStateFlow<Map<String, KeyOverride>>(emptyMap())
    val keyOverrides: StateFlow<Map<String, KeyOverride>> = _keyOverrides.asStateFlow()

    private val _discovered = MutableStateFlow<List<DiscoveredHost>>(emptyList())
    val discovered: StateFlow<List<DiscoveredHost>> = _discovered.asStateFlow()

    private val _isDemo = MutableStateFlow(false)
    val isDemo: StateFlow<Boolean> = _isDemo.asStateFlow()

    private val prefs = context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE)
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager

    // --- preferences ---
    var preferredHostName: String?
        get() = prefs.getString(AppSettings.KEY_PREFERRED_HOST, null)
        set(value) { prefs.edit().putString(AppSettings.KEY_PREFERRED_HOST, value).apply() }

    fun start() {
        if (started) return
        started = true
        startDiscovery()
    }
    private var started = false

    // --- mDNS discovery. Found hosts are resolved one at a time through a small resolve queue. ---
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    private fun startDiscovery() {
        val manager = nsdManager ?: return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Only accept services of the deck type.
                if (!serviceInfo.serviceType.contains("_welbeno._tcp")) return
                enqueueResolve(serviceInfo)
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                val name = serviceInfo.serviceName
                _discovered.value = _discovered.value.filterNot { it.name == name }
                // Drop pending resolves for a lost service, so it cannot reappear in the list
                // after it is gone.
                synchronized(resolveQueue) { resolveQueue.removeAll { it.serviceName == name } }
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            // Stop this attempt and retry discovery after a short pause.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                runCatching { manager.stopServiceDiscovery(this) }
                scope.launch { delay(3_000); startDiscovery() }
            }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        discoveryListener = listener
        try {
            manager.discoverServices(DeckWire.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            // Discovery could not start.
        }
    }

    // --- serialized mDNS resolution: one resolveService() in flight at a time. ---
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    private fun enqueueResolve(info: NsdServiceInfo) {
        synchronized(resolveQueue) { resolveQueue.addLast(info) }
        maybeResolveNext()
    }

    private fun maybeResolveNext() {
        val manager = nsdManager ?: return
        val next = synchronized(resolveQueue) {
            // This returns from maybeResolveNext itself, releasing the lock. It does so when a
            // resolve is already in flight or the queue is empty.
            if (resolving) return
            val head = resolveQueue.removeFirstOrNull() ?: return
            // The flag is set under the same lock as the dequeue, so two callers can never both
            // start a resolve.
            resolving = true
            head
        }
        manager.resolveService(next, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { finishResolve() }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                val host = serviceInfo.host
                if (host != null && serviceInfo.port > 0) {
                    val discovered = DiscoveredHost(serviceInfo.serviceName, host, serviceInfo.port)
                    // Replace any entry with the same name, so a repeated resolve updates the
                    // address and port instead of adding a duplicate.
                    _discovered.value = (_discovered.value.filterNot { it.name == discovered.name } + discovered).sortedBy { it.name }
                    autoConnectIfNeeded()
                }
                finishResolve()
            }
            private fun finishResolve() {
                // Clear the flag before pulling the next entry, otherwise maybeResolveNext would
                // return at once and the queue would stall.
                synchronized(resolveQueue) { resolving = false }
                maybeResolveNext()
            }
        })
    }

    private fun autoConnectIfNeeded() {
        if (_isDemo.value) return
        // Skip when a socket is live or an attempt is still running, so discovery events and
        // reconnect timers never start a second connection.
        if (live != null || connectJob?.isActive == true) return
        val hosts = _discovered.value
        if (hosts.isEmpty()) return
        // The preferred host wins if present. Otherwise the first by name is chosen, since
        // `_discovered` is kept sorted; that fallback is not remembered as the preferred host.
        connect(hosts.firstOrNull { it.name == preferredHostName } ?: hosts.first(), remember = false)
    }

    // --- connection ---
    fun connect(host: DiscoveredHost, remember: Boolean = true) {
        teardownConnection()
        _isDemo.value = false
        if (remember) preferredHostName = host.name
        _status.value = Status.Connecting(host.name)
        // connect bumps the epoch a second time, after teardown. The new value identifies this
        // attempt, and any later connect or teardown invalidates it.
        val myEpoch = epoch.incrementAndGet()
        connectJob = scope.launch(Dispatchers.IO) { runConnection(host, myEpoch) }
    }

    private fun teardownConnection() {
        // Bumping the epoch makes any running runConnection stale. Its read loop exits on the next
        // frame, and its onConnectionEnded is ignored.
        epoch.incrementAndGet()
        reconnectJob?.cancel(); reconnectJob = null
        // Closing the outbox ends the writer loop, and closing the socket unblocks the reader.
        live?.let { it.outbox.close(); it.socket.closeQuietly() }
        live = null
    }

    // Single-writer pump: one coroutine drains `outbox` to the socket in order, so frames can
    // never interleave. A failed write closes the socket, which unblocks the reader.
    private suspend fun runConnection(host: DiscoveredHost, myEpoch: Int) {
        val socket = Socket()
        var writerJob: Job? = null
        var pingJob: Job? = null
        try {
            socket.connect(InetSocketAddress(host.address, host.port), 5_000)
            socket.tcpNoDelay = true
            // The epoch can change during the blocking connect of up to 5 s. In that case, return
            // before publishing `live`, so the newer connection is never overwritten.
            if (myEpoch != epoch.get()) return  // superseded mid-connect
            val outbox = Channel<DeckMessage>(64)
            live = Live(myEpoch, socket, outbox)
            val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))

            writerJob = scope.launch(Dispatchers.IO) {
                try {
                    for (msg in outbox) DeckWire.writeFrame(out, msg)
                } catch (_: Exception) {
                    // The writer fails first on a dead socket. Closing it makes the blocked
                    // readFrame throw, which ends the connection.
                    socket.closeQuietly()  // wake the blocking reader
                }
            }
            send(DeckMessage.Hello(deviceName(), Build.MODEL))
            pingJob = scope.launch { while (isActive) { delay(15_000); send(DeckMessage.Ping) } }

            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            // The epoch is rechecked after every frame. A null frame is skipped and reading
            // continues.
            while (scope.isActive && myEpoch == epoch.get()) {
                DeckWire.readFrame(input)?.let { handleMessage(it) }
            }
        } catch (_: Exception) {
            // Socket reset / host unreachable — fall through to the disconnect bookkeeping below.
        } finally {
            // Stop the writer and ping before closing, so nothing queues into a connection that is
            // ending.
            writerJob?.cancel(); pingJob?.cancel()
            socket.closeQuietly()
            onConnectionEnded(myEpoch)
        }
    }

    private fun onConnectionEnded(myEpoch: Int) {
        // Only the live (current-epoch) connection's end counts — a superseded socket closing late
        // must not flip a fresh Connected state back to Searching or fire a stray haptic.
        if (myEpoch != epoch.get()) return
        // Capture this before status becomes Searching. The disconnect haptic then fires only if a
        // Welcome had arrived, not when a connect attempt fails.
        val wasConnected = _status.value is Status.Connected
        live?.outbox?.close()
        live = null
        _status.value = Status.Searching
        _profile.value = null  // back to the connect screen until a host sends a deck again
        if (wasConnected) Haptics.disconnected()
        reconnectJob?.cancel()
        // Calling autoConnectIfNeeded directly here would do nothing, because this runs inside
        // connectJob, which is still active. The delayed launch runs outside that job, after it
        // has finished.
        reconnectJob = scope.launch { delay(2_000); autoConnectIfNeeded() }
    }

    private fun handleMessage(message: DeckMessage) {
        when (message) {
            is DeckMessage.Welcome -> {
                // The haptic fires only on the transition into Connected. A repeated Welcome
                // updates the host name silently.
                val wasConnecting = _status.value !is Status.Connected
                _status.value = Status.Connected(message.hostName)
                if (wasConnecting) Haptics.connected()
            }
            is DeckMessage.Profile -> {
                _profile.value = message.profile
                _keyOverrides.value = emptyMap()  // a new profile ships with its own labels
            }
            is DeckMessage.KeyState -> {
                // Ids are lowercased so that overrides for the same key match regardless of case.
                val id = message.keyId.lowercase()
                _keyOverrides.value = if (message.label == null && message.symbol == null) {
                    _keyOverrides.value - id  // both fields cleared = revert to descriptor defaults
                } else {
                    _keyOverrides.value + (id to KeyOverride(message.label, message.symbol))
                }
            }
            DeckMessage.Ping -> send(DeckMessage.Pong)
            DeckMessage.Pong -> Unit
            else -> Unit
        }
    }

    // --- demo ---
    fun startDemo() {
        teardownConnection()
        _isDemo.value = true
        _profile.value = SampleProfile.make()
        _keyOverrides.value = emptyMap()
        _status.value = Status.Connected("Demo Deck")
        Haptics.connected()
    }

    fun exitDemo() {
        _isDemo.value = false
        _profile.value = null
        _keyOverrides.value = emptyMap()
        _status.value = Status.Searching
        autoConnectIfNeeded()
    }

    // --- outbound (no-ops in demo) ---
    fun sendKeyPress(keyId: String) {
        if (_isDemo.value) return
        send(DeckMessage.KeyPress(keyId))
    }

    private var lastSliderSentAt = 0L
    /** Sends a slider change, client-throttled to ~25 Hz. [force] bypasses the throttle. */
    fun sendSlider(keyId: String, value: Float, force: Boolean = false) {
        if (_isDemo.value) return
        val now = SystemClock.elapsedRealtime()
        // 40 ms between sends gives 25 Hz. Calls at 0, 30 and 45 ms send only at 0 and 45. A
        // forced send still resets the timer.
        if (!force && now - lastSliderSentAt < 40) return
        lastSliderSentAt = now
        // Out-of-range values are clamped, e.g. 1.3 is sent as 1.0.
        send(DeckMessage.SliderChange(keyId, value.toDouble().coerceIn(0.0, 1.0)))
    }

    /**
     * This is a no-op without a live connection. trySend drops the message when the 64-slot outbox
     * is full or closed.
     */
    private fun send(message: DeckMessage) { live?.outbox?.trySend(message) }

    private fun deviceName(): String {
        val name = try {
            Settings.Global.getString(context.contentResolver, "device_name")
        } catch (_: Exception) {
            null
        }
        // A missing or blank device name falls back to the model string.
        return name?.takeIf { it.isNotBlank() } ?: Build.MODEL
    }

    private class Live(val epochValue: Int, val socket: Socket, val outbox: Channel<DeckMessage>)

    @Volatile private var live: Live? = null
    private var connectJob: Job? = null
    private var reconnectJob: Job? = null
    private val epoch = AtomicInteger(0)

    companion object {
        @Volatile private var instance: ConnectionManager? = null
        fun get(context: Context): ConnectionManager =
            instance ?: synchronized(this) {
                // The application context is stored because this singleton outlives any Activity
                // passed in.
                instance ?: ConnectionManager(context.applicationContext).also { instance = it }
            }
    }
}

/**
 * Swallows any exception from close, so cleanup never throws.
 */
private fun Socket.closeQuietly() {
    try {
        close()
    } catch (_: Exception) {}
}
