package app.welbeno.android.net

import app.welbeno.android.data.AppearanceMode
import app.welbeno.android.data.FaceplateStyle
import app.welbeno.android.data.OrientationMode
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ModelJsonTest {
    private fun obj(text: String) = json.parseToJsonElement(text) as JsonObject

    @Test
    fun aProfileFallsBackFieldByFieldAndDropsUnreadablePagesAndKeys() {
        val empty = DeckProfile.fromJson(obj("{}"))
        assertEquals(DeckProfile(id = ""), empty)
        assertSame(DeckTheme.DEFAULT, empty.theme)

        val profile = DeckProfile.fromJson(
            obj(
                """{"id":"p","columns":0,"rows":-2,"pages":[7,{"name":"no id"},{"id":"a","keys":[
                "x",{"id":"no slot"},{"slot":1},{"id":"k","slot":2,"tint":"mauve","kind":"knob","colSpan":0,"rowSpan":-1,"slider":{}}]}]}""",
            ),
        )
        assertEquals(1, profile.columns)
        assertEquals(1, profile.rows)
        assertEquals(listOf("a"), profile.pages.map { it.id })
        val page = profile.pages.single()
        assertEquals("", page.name)
        assertEquals(
            DeckKey(id = "k", slot = 2, label = "", symbol = "", slider = SliderConfig("systemVolume")),
            page.keys.single(),
        )
    }

    @Test
    fun actionsFallBackToTheirDefaultsAndUnknownOnesToNone() {
        fun action(text: String) = DeckAction.fromJson(obj(text))
        assertEquals(DeckAction.None, DeckAction.fromJson(null))
        assertEquals(DeckAction.None, action("""{"type":"teleport"}"""))
        assertEquals(DeckAction.None, action("{}"))
        assertEquals(DeckAction.Timer(60.0), action("""{"type":"timer"}"""))
        assertEquals(DeckAction.Delay(1.0), action("""{"type":"delay"}"""))
        assertEquals(DeckAction.Multimedia("playPause"), action("""{"type":"multimedia"}"""))
        assertEquals(DeckAction.Hotkey(0, 0, ""), action("""{"type":"hotkey","keyCode":"2.5"}"""))
        assertEquals(DeckAction.GoToPage(0), action("""{"type":"goToPage"}"""))
        assertEquals(DeckAction.OpenFolder("f1"), action("""{"type":"openFolder","pageID":"f1","pageId":"no"}"""))
        assertEquals(DeckAction.WindowCmd(WindowCommand.CLOSE_WINDOW), action("""{"type":"windowCommand","command":"explode"}"""))
        assertEquals(DeckAction.TypeText("", false), action("""{"type":"typeText"}"""))
        assertEquals(
            DeckAction.Multi(listOf(DeckAction.NextPage, DeckAction.Multi(listOf(DeckAction.Sleep)))),
            action("""{"type":"multi","steps":[{"type":"nextPage"},"stop",{"type":"multi","steps":[{"type":"sleep"}]}]}"""),
        )
    }

    @Test
    fun aThemeFallsBackAndKeepsItsCycleAtTwoSecondsOrMore() {
        assertSame(DeckTheme.DEFAULT, DeckTheme.fromJson(null))
        assertEquals(DeckTheme(), DeckTheme.fromJson(obj("{}")))
        val theme = DeckTheme.fromJson(obj("""{"appearance":"dusk","cycleSeconds":0.5,"palette":["#111",5,null,[1]]}"""))
        assertEquals(ThemeAppearance.SYSTEM, theme.appearance)
        assertEquals(2.0, theme.cycleSeconds, 0.0)
        assertEquals(listOf("#111", "5"), theme.palette)
    }

    @Test
    fun unknownRawValuesFallBackInEveryEnum() {
        assertEquals(AppearanceMode.SYSTEM, AppearanceMode.fromRaw("sepia"))
        assertEquals(AppearanceMode.DARK, AppearanceMode.fromRaw("dark"))
        assertEquals(FaceplateStyle.CARBON, FaceplateStyle.fromRaw(null))
        assertEquals(OrientationMode.DYNAMIC, OrientationMode.fromRaw("sideways"))
        assertEquals(KeyKind.BUTTON, KeyKind.fromRaw("SLIDER"))
        assertEquals(KeyTint.GRAPHITE, KeyTint.fromRaw("mauve"))
        assertEquals(ThemeAppearance.SYSTEM, ThemeAppearance.fromRaw(null))
        assertEquals(WindowCommand.CLOSE_WINDOW, WindowCommand.fromRaw("explode"))
        assertEquals(WindowCommand.QUIT_APP, WindowCommand.fromRaw("quitApp"))
    }
}
