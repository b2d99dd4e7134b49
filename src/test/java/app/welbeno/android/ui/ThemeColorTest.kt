package app.welbeno.android.ui

import androidx.compose.ui.graphics.Color
import app.welbeno.android.net.DeckTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ThemeColorTest {
    private val grey = Color(0.5f, 0.5f, 0.5f, 1f)
    private val reference = (ThemeColor.REFERENCE_EPOCH_SECONDS * 1000).toLong()

    @Test
    fun hexColoursParseInTheirFormsAndFallBackToGrey() {
        val blue = Color(0x4F / 255f, 0x8D / 255f, 1f, 1f)
        assertEquals(blue, ThemeColor.colorFromHex("#4F8DFF"))
        assertEquals(blue, ThemeColor.colorFromHex(" 4f8dff "))
        assertEquals(Color(1f, 0f, 0f, 0x80 / 255f), ThemeColor.colorFromHex("#FF000080"))
        for (bad in listOf("#FFF", "#GG0000", "", "#", "#4F8DFF00FF")) assertEquals(bad, grey, ThemeColor.colorFromHex(bad))
    }

    @Test
    fun hueWrapsIntoOneTurn() {
        assertEquals(Color(1f, 0f, 0f, 1f), ThemeColor.hsb(0f, 1f, 1f))
        assertEquals(ThemeColor.hsb(0f, 0.82f, 1f), ThemeColor.hsb(1f, 0.82f, 1f))
        assertEquals(ThemeColor.hsb(0.75f, 0.82f, 1f), ThemeColor.hsb(-0.25f, 0.82f, 1f))
        assertEquals(Color(0f, 0f, 1f, 1f), ThemeColor.hsb(4f / 6f, 1f, 1f))
    }

    @Test
    fun thePhaseRunsOneLoopPerCycleOfAtLeastTwoSeconds() {
        assertEquals(0.5, ThemeColor.phase(reference + 25_000, 10.0), 1e-9)
        assertEquals(0.75, ThemeColor.phase(reference - 2_500, 10.0), 1e-9)
        assertEquals(0.25, ThemeColor.phase(reference + 500, 0.0), 1e-9)
    }

    @Test
    fun theAccentIsTheHexUnlessItCyclesWithTime() {
        val fixed = DeckTheme(accentHex = "#FF9F0A")
        assertEquals(fixed.accentColor(reference), fixed.accentColor(reference + 3_000))
        assertEquals(ThemeColor.colorFromHex("#FF9F0A"), fixed.accentColor(reference))
        val cycling = DeckTheme(rgbCycle = true, cycleSeconds = 4.0)
        assertNotEquals(cycling.accentColor(reference), cycling.accentColor(reference + 1_000))
        assertEquals(cycling.accentColor(reference), cycling.accentColor(reference + 4_000))
    }
}
