/*
 * Robolectric tests of the deck as MainActivity draws it: the demo's sample profile, paging with
 * wrap-around, grid placement by slot and span, folders, settings that apply at once and persist,
 * and system back closing overlays. The helpers locate keys by the root-coordinate centres of
 * their text nodes. sampleNextKey derives a textless key's position from three labelled keys.
 */
package app.welbeno.android

import android.content.Context
import android.os.VibrationEffect
import android.os.vibrator.PrebakedSegment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.welbeno.android.data.AppSettings
import app.welbeno.android.data.AppearanceMode
import app.welbeno.android.data.FaceplateStyle
import app.welbeno.android.data.OrientationMode
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The deck, demo, settings and back jobs, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DeckTest : AppTest() {
    /**
     * The centre of the node with this text, in root coordinates.
     */
    private fun center(text: String): Offset = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center

    private fun tapAt(point: Offset) = compose.onRoot().performTouchInput { click(point) }

    private fun demo() = compose.onNodeWithText("Try the demo").performClick()

    /** The sample's › key, in the cell below "Screen Shot" three rows down: the key has no text. */
    private fun sampleNextKey(): Offset {
        // Copy and Screen Shot sit one column apart, and Copy and TextSnip two rows apart; for
        // example, Copy at (100, 200), Screen Shot at x 300 and TextSnip at y 400 give a column of
        // 200, a row of 100 and a key at (300, 500).
        val copy = center("Copy")
        val column = center("Screen Shot").x - copy.x
        val row = (center("TextSnip").y - copy.y) / 2
        return Offset(copy.x + column, copy.y + 3 * row)
    }

    @Test
    fun theDemoShowsTheSampleProfileAndItsNextKeyPagesRound() {
        demo()
        listOf("Copy", "Screen Shot", "Enter", "TextSnip", "Paste").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        val next = sampleNextKey()
        // In the demo a key press goes to no host and leaves the page as it is.
        compose.onNodeWithText("Copy").performClick()  // sends nothing, and changes nothing
        tapAt(next)
        // The volume slider's span of three, from the middle column, is cut to the two left.
        assertEquals((center("Play").x + center("Vol +").x) / 2, center("Volume").x, 2f)
        tapAt(next)
        compose.onNodeWithText("Welbeno").assertIsDisplayed()
        tapAt(next)
        // The third tap on the next key wraps from page 3 back to page 1.
        compose.onNodeWithText("Paste").assertIsDisplayed()

        compose.onNodeWithContentDescription("Connections").performClick()
        compose.onNodeWithText("Exit demo").performClick()
        // Leaving the demo returns to the connect screen.
        compose.onNodeWithText("Searching…").assertIsDisplayed()
        compose.onNodeWithText("Try the demo").assertIsDisplayed()
    }

    @Test
    fun theTopBarChevronsPageWithWrapAroundAndShowThePageNumber() {
        demo()
        compose.onNodeWithText("1").assertIsDisplayed()
        compose.onNodeWithContentDescription("Previous page").performClick()
        // Previous from page 1 wraps to page 3.
        compose.onNodeWithText("3").assertIsDisplayed()
        compose.onNodeWithText("Welbeno").assertIsDisplayed()
        compose.onNodeWithContentDescription("Next page").performClick()
        compose.onNodeWithText("1").assertIsDisplayed()
        compose.onNodeWithContentDescription("Next page").performClick()
        compose.onNodeWithText("2").assertIsDisplayed()
        compose.onNodeWithText("Play").assertIsDisplayed()
    }

    @Test
    fun theGridPlacesKeysBySlotAndSpanAndOpensFoldersWithABackKey() {
        // The profile gains a key in slot 12 ahead of the others; it must not be drawn, since the
        // slot lies beyond the grid.
        val beyondTheGrid = "\"keys\": [{\"id\": \"far\", \"slot\": 12, \"label\": \"Far\"}, "
        val desk = host("Desk", profile = profileWith("\"keys\": [" to beyondTheGrid))
        Mdns.announce("Desk", desk.port)
        compose.awaitText("Copy")
        val copy = center("Copy")
        val website = center("Website")
        // The slider's centre lies midway between the Copy and Website columns, within 2 px.
        assertEquals("the slider does not span two columns", (copy.x + website.x) / 2, center("Volume").x, 2f)
        compose.onNodeWithText("Far").assertDoesNotExist()
        compose.onNodeWithText("1/2").assertIsDisplayed()
        compose.onNodeWithText("👋").assertIsDisplayed()
        compose.onNodeWithText("N").assertIsDisplayed()  // "Notes" has a symbol with no icon

        compose.onNodeWithText("Tools").performClick()
        compose.onNodeWithText("Lock").assertIsDisplayed()
        // The folder name is shown above its keys, in the top bar.
        assertTrue("no folder name in the top bar", center("Tools").y < center("Lock").y)
        compose.onNodeWithText("Website").assertDoesNotExist()
        // The Back key takes slot 0, where Copy was, so tapping Copy's old position leaves the
        // folder.
        tapAt(copy)  // the Back key, in slot 0
        compose.onNodeWithText("Website").assertIsDisplayed()
        compose.onNodeWithText("Lock").assertDoesNotExist()
    }

    @Test
    fun settingsChangeTheAppAtOnceAndPersist() {
        demo()
        assertEquals("not side by side in portrait", center("Copy").y, center("Screen Shot").y, 1f)
        compose.onNodeWithContentDescription("Settings").performClick()
        // performScrollTo is needed because the settings overlay scrolls, and these rows can lie
        // below the screen's height.
        compose.onNodeWithText("Landscape").performScrollTo().performClick()
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        compose.onNodeWithText("Dark").assertIsSelected()
        compose.onNodeWithText("Slate").performScrollTo().performClick()
        // onNode needs exactly one match, so this finds the Haptics switch only while it is the
        // sole toggleable node.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNode(isToggleable()).assertIsOff()
        compose.onNodeWithText("Done").performClick()

        // Landscape on a portrait screen swaps rows and columns.
        assertEquals("not one above the other in landscape", center("Copy").x, center("Screen Shot").x, 1f)
        assertTrue(center("Screen Shot").y > center("Copy").y)
        // With haptics off, a key press leaves the demo's connected haptic the last one played.
        compose.onNodeWithText("Copy").performClick()
        // The demo's connect effect is still the last vibration, so the key press played none.
        assertEquals(VibrationEffect.EFFECT_DOUBLE_CLICK, (lastVibration() as PrebakedSegment).effectId)

        // A new AppSettings made through its private constructor reads the stored values rather
        // than the live singleton's.
        val reread = AppSettings::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(ApplicationProvider.getApplicationContext<Context>())
        assertEquals(OrientationMode.LANDSCAPE, reread.orientation)
        assertEquals(AppearanceMode.DARK, reread.appearance)
        assertEquals(FaceplateStyle.SLATE, reread.faceplate)
        assertFalse(reread.hapticsEnabled)
    }

    @Test
    fun systemBackClosesTheOpenOverlayAndIsLeftToTheSystemWithNone() {
        demo()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Manage connections").performScrollTo().performClick()
        compose.onNodeWithText("Exit demo").assertIsDisplayed()
        // Back closes the connections overlay and leaves the settings overlay open.
        back()
        compose.onNodeWithText("Done").assertIsDisplayed()
        back()
        compose.onNodeWithText("Done").assertDoesNotExist()
        compose.onNodeWithText("Copy").assertIsDisplayed()
        assertFalse(compose.activity.isFinishing)
        back()
        // With no overlay open, back goes to the system, which finishes the activity.
        assertTrue(compose.activity.isFinishing)
    }

    private fun back() {
        // The dispatcher is called on the UI thread, and waitForIdle lets the recomposition settle
        // before the next assertion.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
}
