package app.welbeno.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.vibrator.VibrationEffectSegment
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import app.welbeno.android.data.AppSettings
import app.welbeno.android.net.ConnectionManager
import java.io.File
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowVibrator

/**
 * Robolectric keeps statics between the tests of one JVM but gives each test a new Application:
 * this drops the process-wide singletons (closing the old connection) before the activity starts.
 */
class FreshSingletons : ExternalResource() {
    override fun before() {
        ConnectionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { field ->
            (field.get(null) as ConnectionManager?)?.let { old ->
                ConnectionManager::class.java.getDeclaredMethod("teardownConnection").apply { isAccessible = true }.invoke(old)
                (ConnectionManager::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(old) as CoroutineScope).cancel()
            }
            field.set(null, null)
        }
        AppSettings::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        for (name in listOf("vibrator", "prefs")) {
            Haptics::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}

/** MainActivity, started with fresh singletons, and the stand-in hosts that a test starts. */
abstract class AppTest {
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshSingletons()).around(compose)

    private val hosts = mutableListOf<StubHost>()

    @After
    fun stopHosts() = hosts.forEach { it.stop() }

    protected fun host(name: String, port: Int = 0, profile: File = File("stubs/profile.json")) =
        StubHost(name, port, profile).also { hosts += it }
}

/** The stand-in host of stubs/, run as a process: its printed lines, and lines typed into it. */
class StubHost(name: String, port: Int = 0, profile: File = File("stubs/profile.json")) {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/DeckHost.java", profile.path, "$port", name,
    ).redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    private val input = process.outputStream.bufferedWriter()
    private val output = process.inputStream.bufferedReader()
    val port: Int = output.readLine().removePrefix("port ").toInt()

    init {
        thread(isDaemon = true) { output.forEachLine { lines.put(it) } }
    }

    /** Types a line into the stand-in. */
    fun type(line: String) = input.run { write(line + "\n"); flush() }

    /** The next printed line, waiting up to 10 s. */
    fun nextLine(): String = lines.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("the stand-in printed nothing")

    /** The lines printed so far and not yet read. */
    fun drain(): List<String> = mutableListOf<String>().also { lines.drainTo(it) }

    /** Ends its input, which stops it. */
    fun stop() {
        runCatching { input.close() }
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}

/** stubs/profile.json with some of its text replaced, as a file for a stand-in to serve. */
fun profileWith(vararg replacements: Pair<String, String>): File {
    val text = replacements.fold(File("stubs/profile.json").readText()) { text, (old, new) ->
        require(old in text) { "stubs/profile.json has no $old" }
        text.replace(old, new)
    }
    return File.createTempFile("profile", ".json").apply { deleteOnExit(); writeText(text) }
}

/** Plays the OS's part in mDNS through Robolectric's ShadowNsdManager. */
object Mdns {
    const val DECK_TYPE = "_welbeno._tcp."

    private fun shadow(): ShadowNsdManager = Shadow.extract(
        ApplicationProvider.getApplicationContext<Context>().getSystemService(NsdManager::class.java),
    )

    private fun info(name: String, type: String = DECK_TYPE) = NsdServiceInfo().apply { serviceName = name; serviceType = type }

    private fun discovery() = shadow().getDiscoveryListeners(DECK_TYPE)!!.single()

    fun found(name: String, type: String = DECK_TYPE) = discovery().onServiceFound(info(name, type))

    fun lost(name: String) = discovery().onServiceLost(info(name))

    /** The resolves the app has asked for this name, in flight or done. */
    fun resolves(name: String, type: String = DECK_TYPE): List<NsdManager.ResolveListener> = shadow().getResolveListeners(info(name, type)).orEmpty()

    @Suppress("DEPRECATION")
    fun resolve(name: String, port: Int) =
        resolves(name).last().onServiceResolved(info(name).apply { host = InetAddress.getLoopbackAddress(); this.port = port })

    /** A deck host appears on the LAN and the app resolves it. */
    fun announce(name: String, port: Int) {
        found(name)
        resolve(name, port)
    }
}

/** Waits until a node with exactly this text is shown. */
fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** The last vibration the app played, as Robolectric's ShadowVibrator recorded it. */
fun lastVibration(): VibrationEffectSegment? =
    (ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }.get(null) as List<*>)
        .lastOrNull() as VibrationEffectSegment?
