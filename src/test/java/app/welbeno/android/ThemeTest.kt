package app.welbeno.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.welbeno.android.data.AppSettings
import app.welbeno.android.data.AppearanceMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The host's theme on screen: the pixels the activity draws. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest : AppTest() {
    private fun connect(name: String, profile: File = File("stubs/profile.json")) {
        Mdns.announce(name, host(name, profile = profile).port)
    }

    private fun screen(): Bitmap {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun dp(value: Int) = value * compose.activity.resources.displayMetrics.density

    /** Red less blue of the face of the key labelled [label], beside its label. */
    private fun warmthOfKey(label: String): Int {
        val bounds = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        val pixel = screen().getPixel((bounds.left - dp(8)).toInt(), bounds.center.y.toInt())
        return (pixel shr 16 and 0xFF) - (pixel and 0xFF)
    }

    @Test
    fun theHostAccentTintsTheChevronsAndGraphiteKeysUnlessTintKeysIsOff() {
        connect("Alpha")
        compose.awaitText("Copy")
        val chevron = compose.onNodeWithContentDescription("Next page").fetchSemanticsNode().boundsInRoot
        val shot = screen()
        val accent = 0xFFFF9F0A.toInt()
        assertTrue(
            "no pixel of the accent #FF9F0A in the chevron",
            (chevron.left.toInt() until chevron.right.toInt()).any { x ->
                (chevron.top.toInt() until chevron.bottom.toInt()).any { y -> shot.getPixel(x, y) == accent }
            },
        )
        val tinted = warmthOfKey("Copy")

        connect("Beta", profileWith("\"tintKeys\": true" to "\"tintKeys\": false"))
        compose.onNodeWithContentDescription("Connections").performClick()
        compose.onNodeWithText("Beta").performClick()
        compose.awaitText("Connected to Beta")
        compose.onNodeWithContentDescription("Back").performClick()
        val plain = warmthOfKey("Copy")
        assertTrue("graphite keys: tinted $tinted, plain $plain", tinted > 20 && plain < 8)
    }

    @Test
    fun aForcedAppearanceOverridesTheLocalOneAndShowsInSettings() {
        AppSettings.get(ApplicationProvider.getApplicationContext<Context>()).appearance = AppearanceMode.LIGHT
        connect("Desk", profileWith("\"appearance\": \"system\"" to "\"appearance\": \"dark\""))
        compose.awaitText("Copy")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("System").assertDoesNotExist()
        compose.onNodeWithText("Dark").assertExists()
        val corner = Offset(dp(4), compose.activity.window.decorView.height - dp(4))
        assertEquals("not the dark background", 0xFF101216.toInt(), screen().getPixel(corner.x.toInt(), corner.y.toInt()))
    }
}
