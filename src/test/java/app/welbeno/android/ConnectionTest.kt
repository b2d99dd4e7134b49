/*
 * Robolectric tests that drive MainActivity on a fixed 411×891 dp screen against host processes
 * started by AppTest.host. Mdns plays the discovery side. Each host prints the lines the app sends
 * and takes lines to send back, so a test types host messages and reads the app's messages in
 * order. The tests cover sorted discovery, auto-connect, and the remembered preferred host in the
 * "welbeno.settings" preferences. They also cover key and slider messages, host-driven key labels,
 * ping replies, and reconnecting after a host stops.
 */
package app.welbeno.android

import android.content.Context
import android.os.VibrationEffect
import android.os.vibrator.PrebakedSegment
import android.os.vibrator.StepSegment
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The connection jobs, against the stand-in host of stubs/, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ConnectionTest : AppTest() {
    /**
     * Starts and announces a host named Desk, then waits for its deck's Copy key, which means the
     * app has auto-connected and loaded the profile.
     */
    private fun deskWithDeck(): StubHost = host("Desk").also {
        Mdns.announce("Desk", it.port)
        compose.awaitText("Copy")
    }

    /**
     * The preferences file the app stores its settings in, read here to check the remembered host.
     */
    private fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("welbeno.settings", Context.MODE_PRIVATE)

    /**
     * Binding port 0 and closing it yields a port with nothing listening, enough for a resolve
     * that no host answers.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun discoveryResolvesDeckHostsOneAtATimeIntoASortedList() {
        Mdns.found("Zeta")
        Mdns.found("Alpha")
        Mdns.found("Printer", type = "_ipp._tcp.")
        // Zeta's resolve is still in flight, so Alpha must not have a resolve listener yet.
        assertTrue("a second resolve started while one was in flight", Mdns.resolves("Alpha").isEmpty())
        // Completing Zeta's resolve lets Alpha's start, so Alpha then has a listener to complete.
        Mdns.resolve("Zeta", freePort())
        Mdns.resolve("Alpha", freePort())
        assertTrue("a service of another type was resolved", Mdns.resolves("Printer", "_ipp._tcp.").isEmpty())
        compose.awaitText("Zeta")
        val alpha = compose.onNodeWithText("Alpha").fetchSemanticsNode().boundsInRoot
        val zeta = compose.onNodeWithText("Zeta").fetchSemanticsNode().boundsInRoot
        // Alpha was found after Zeta but sits above it, so the list is ordered by name.
        assertTrue("hosts are not sorted by name", alpha.top < zeta.top)

        Mdns.lost("Zeta")
        // Waits up to 5 s for the lost host's row to disappear.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Zeta").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Alpha").assertIsDisplayed()
    }

    @Test
    fun autoConnectsAndShowsTheHostsDeck() {
        deskWithDeck()
        compose.onNodeWithText("Website").assertIsDisplayed()
        // Connecting plays the prebaked double-click effect.
        assertEquals(VibrationEffect.EFFECT_DOUBLE_CLICK, (lastVibration() as PrebakedSegment).effectId)
    }

    @Test
    fun aHostPickedOnTheConnectionsScreenIsConnectedAndRemembered() {
        val alpha = host("Alpha")
        val beta = host("Beta")
        Mdns.announce("Alpha", alpha.port)
        Mdns.announce("Beta", beta.port)
        compose.awaitText("Copy")
        compose.onNodeWithContentDescription("Connections").performClick()
        // Alpha, first by name, is the one auto-connected, and the deck is shown, so there is no
        // waiting suffix.
        compose.onNodeWithText("Connected to Alpha").assertIsDisplayed()

        compose.onNodeWithText("Beta").performClick()
        compose.awaitText("Connected to Beta")
        // A host picked by hand is stored as the preferred host.
        assertEquals("Beta", prefs().getString("settings.preferredHost", null))
    }

    @Test
    fun autoConnectPrefersTheRememberedHostToTheFirstByName() {
        prefs().edit().putString("settings.preferredHost", "Beta").commit()
        // The demo holds off auto-connect while both hosts are announced.
        compose.onNodeWithText("Try the demo").performClick()
        val alpha = host("Alpha")
        val beta = host("Beta")
        Mdns.announce("Alpha", alpha.port)
        Mdns.announce("Beta", beta.port)
        // Leaving the demo connects to a host found meanwhile.
        compose.onNodeWithContentDescription("Connections").performClick()
        compose.onNodeWithText("Exit demo").performClick()
        compose.awaitText("Website")
        compose.onNodeWithContentDescription("Connections").performClick()
        // Both hosts are known on leaving the demo, and the remembered Beta wins over Alpha, which
        // is first by name.
        compose.onNodeWithText("Connected to Beta").assertIsDisplayed()
    }

    @Test
    fun autoConnectingToAnotherHostKeepsTheRememberedOneForLater() {
        prefs().edit().putString("settings.preferredHost", "Beta").commit()
        val alpha = host("Alpha")
        Mdns.announce("Alpha", alpha.port)
        compose.awaitText("Copy")
        // With Beta absent, the app connects to Alpha but leaves the stored preference at Beta.
        assertEquals("Beta", prefs().getString("settings.preferredHost", null))

        Mdns.announce("Beta", host("Beta").port)
        alpha.stop()
        // Stopping Alpha drops the connection back to Searching, and the next connection goes to
        // the remembered Beta.
        compose.awaitText("Searching…")
        compose.awaitText("Copy")
        compose.onNodeWithContentDescription("Connections").performClick()
        compose.onNodeWithText("Connected to Beta").assertIsDisplayed()
    }

    @Test
    fun pressingAKeySendsItsKeyPressAndNavigationKeysStayOnThePhone() {
        val desk = deskWithDeck()
        compose.onNodeWithText("Copy").performClick()
        // A key press goes to the host as "keyPress" followed by the key id.
        assertEquals("keyPress k-copy", desk.nextLine())

        // The page indicator and the folder key page on the phone: the host hears only "Lock".
        compose.onNodeWithText("1/2").performClick()
        compose.onNodeWithText("Tools").performClick()
        compose.onNodeWithText("Lock").performClick()
        // The host's next line is the Lock press, so the page indicator and the Tools folder sent
        // nothing.
        assertEquals("keyPress k-lock", desk.nextLine())
    }

    @Test
    fun movingTheSliderSendsClampedValuesAndTheLastOneForced() {
        val desk = deskWithDeck()
        val label = compose.onNodeWithText("Volume").fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            // The swipe runs 16 dp above the Volume label, from 60 dp left of its centre to 400 dp
            // right, well past the end of the track.
            val y = label.top - 16.dp.toPx()
            swipe(Offset(label.center.x - 60.dp.toPx(), y), Offset(label.center.x + 400.dp.toPx(), y), durationMillis = 200)
        }
        // Each line must be a sliderChange for k-volume; reading stops at the first value of 1.0,
        // the clamped end, which is consumed too.
        val values = generateSequence { desk.nextLine() }.map { it.split(" ") }
            .onEach { assertEquals(listOf("sliderChange", "k-volume"), it.take(2)) }
            .map { it[2].toDouble() }
            .takeWhile { it < 1.0 }.toList()
        // The drag starts a third of the way along; the moves after it come within the throttle's
        // 40 ms, and the end, dragged past the track, is clamped to 1.0 and forced through.
        assertTrue("no value before the end: $values", values.isNotEmpty() && values.all { it in 0.0..0.5 })
        // Nothing follows the forced final value.
        assertTrue(desk.drain().isEmpty())
    }

    @Test
    fun aKeyStateFromTheHostRelabelsTheKeyUntilItIsCleared() {
        val desk = deskWithDeck()
        // A state line for k-copy with text replaces the key's label; the bare state line below
        // clears it.
        desk.type("state k-copy Copied|")
        compose.awaitText("Copied")
        compose.onNodeWithText("Copy").assertDoesNotExist()
        desk.type("state k-copy")
        compose.awaitText("Copy")
        compose.onNodeWithText("Copied").assertDoesNotExist()
    }

    @Test
    fun aPingFromTheHostGetsAPong() {
        val desk = deskWithDeck()
        desk.type("ping")
        assertEquals("pong", desk.nextLine())
    }

    @Test
    fun losingTheHostGoesBackToSearchingAndReconnectsWhenItIsBack() {
        val desk = deskWithDeck()
        desk.stop()
        compose.awaitText("Searching…")
        // Losing the host plays a 40 ms step vibration.
        assertEquals(40L, (lastVibration() as StepSegment).duration)

        // A new host with the same name on the same port is reached without a fresh mDNS
        // announcement.
        host("Desk", desk.port)
        compose.awaitText("Copy")
    }
}
