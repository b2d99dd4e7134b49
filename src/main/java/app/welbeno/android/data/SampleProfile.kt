package app.welbeno.android.data

import app.welbeno.android.net.DeckAction
import app.welbeno.android.net.DeckKey
import app.welbeno.android.net.DeckPage
import app.welbeno.android.net.DeckProfile
import app.welbeno.android.net.KeyKind
import app.welbeno.android.net.KeyTint
import app.welbeno.android.net.SliderConfig
import java.util.UUID

/**
 * The built-in sample profile.
 *
 * Page 1:   Copy · Screen Shot · Enter · TextSnip · › · Paste
 * Page 2:   Play/Pause · Vol+ · Vol− · Volume slider · ›
 * Page 3:   Welbeno (opens github.com) · ›
 */
object SampleProfile {

    /** A random UUID string. */
    private fun uuid(): String = UUID.randomUUID().toString()

    /**
     * Builds a new profile on every call with fresh random UUIDs for the profile, every page and
     * every key. Ids therefore differ between calls, and two sample profiles can coexist without
     * id clashes. The resulting structure is the same each time: three pages whose last non-slider
     * key is NextPage. On page 2, the volume slider declares colSpan 3, so it covers more than
     * one cell.
     */
    fun make(): DeckProfile {
        // Page 1
        val page1 = DeckPage(
            id = uuid(),
            name = "Page 1",
            keys = listOf(
                DeckKey(uuid(), 1, label = "Copy", symbol = "doc.on.doc",
                    action = DeckAction.Hotkey(8, 1, "C")),
                DeckKey(uuid(), 2, label = "Screen Shot", symbol = "camera.viewfinder",
                    action = DeckAction.Hotkey(21, 3, "4")),
                DeckKey(uuid(), 6, label = "Enter", symbol = "return",
                    action = DeckAction.Hotkey(36, 0, "Return")),
                DeckKey(uuid(), 7, label = "TextSnip", symbol = "text.cursor",
                    action = DeckAction.TypeText("Sent from my Welbeno deck ✨", false)),
                DeckKey(uuid(), 11, label = "", symbol = "arrow.forward.square", tint = KeyTint.BLUE,
                    action = DeckAction.NextPage),
                DeckKey(uuid(), 12, label = "Paste", symbol = "doc.on.clipboard",
                    action = DeckAction.Hotkey(9, 1, "V")),
            ),
        )

        // Page 2
        val page2 = DeckPage(
            id = uuid(),
            name = "Page 2",
            keys = listOf(
                DeckKey(uuid(), 1, label = "Play", symbol = "playpause.fill", tint = KeyTint.TEAL,
                    action = DeckAction.Multimedia("playPause")),
                DeckKey(uuid(), 2, label = "Vol +", symbol = "speaker.wave.3.fill", tint = KeyTint.TEAL,
                    action = DeckAction.Multimedia("volumeUp")),
                DeckKey(uuid(), 7, label = "Vol −", symbol = "speaker.wave.1.fill", tint = KeyTint.TEAL,
                    action = DeckAction.Multimedia("volumeDown")),
                DeckKey(uuid(), 4, label = "Volume", symbol = "speaker.wave.2.fill", tint = KeyTint.BLUE,
                    kind = KeyKind.SLIDER, colSpan = 3,
                    slider = SliderConfig("systemVolume")),
                DeckKey(uuid(), 11, label = "", symbol = "arrow.forward.square", tint = KeyTint.BLUE,
                    action = DeckAction.NextPage),
            ),
        )

        // Page 3
        val page3 = DeckPage(
            id = uuid(),
            name = "Page 3",
            keys = listOf(
                DeckKey(uuid(), 1, label = "Welbeno", symbol = "globe", tint = KeyTint.PURPLE,
                    action = DeckAction.OpenUrl("https://github.com")),
                DeckKey(uuid(), 11, label = "", symbol = "arrow.forward.square", tint = KeyTint.BLUE,
                    action = DeckAction.NextPage),
            ),
        )

        // A 5 × 3 grid gives 15 cells per page; every key position used above must fit within that
        // grid.
        return DeckProfile(
            id = uuid(),
            name = "Default Profile",
            rows = 5,
            columns = 3,
            pages = listOf(page1, page2, page3),
        )
    }
}
