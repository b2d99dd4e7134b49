/*
 * Models each deck button action as a sealed set of variants and builds one from a JSON object
 * through fromJson, recursing for multi-step actions. The isLocalNavigation getter separates the
 * navigation variants from everything else.
 */
package app.welbeno.android.net

import kotlinx.serialization.json.JsonObject

sealed class DeckAction {
    data class Open(val target: String) : DeckAction()
    data class OpenApp(val target: String) : DeckAction()
    data class OpenUrl(val target: String) : DeckAction()
    data class Hotkey(val keyCode: Int, val modifiers: Int, val keyName: String) : DeckAction()
    data class Multimedia(val command: String) : DeckAction()
    /**
     * As a data object this has a single instance, so the equality checks in isLocalNavigation
     * match it reliably.
     */
    data object NextPage : DeckAction()
    data object PreviousPage : DeckAction()
    data class GoToPage(val pageIndex: Int) : DeckAction()
    data class OpenFolder(val pageId: String) : DeckAction()
    data object CloseFolder : DeckAction()
    data object PageIndicator : DeckAction()
    data class SwitchProfile(val profileId: String) : DeckAction()
    data class CloseApp(val target: String) : DeckAction()
    data class WindowCmd(val command: WindowCommand) : DeckAction()
    data object StopSounds : DeckAction()
    /**
     * Steps keep the order of the JSON "steps" array, and nested Multi entries are allowed.
     */
    data class Multi(val steps: List<DeckAction>) : DeckAction()
    data class PlaySound(val target: String) : DeckAction()
    data class Timer(val seconds: Double) : DeckAction()
    data class TypeText(val text: String, val pressEnter: Boolean) : DeckAction()
    data class Delay(val seconds: Double) : DeckAction()
    data object Sleep : DeckAction()
    data object None : DeckAction()

    /** True for actions the phone handles itself (page navigation, folder). */
    val isLocalNavigation: Boolean
        get() = this == NextPage || this == PreviousPage ||
            this == PageIndicator || this == CloseFolder ||
            this is GoToPage || this is OpenFolder

    companion object {
        /**
         * Missing fields get defaults rather than failing. Numbers default to 0, strings to empty,
         * multimedia to "playPause", timer to 60.0 and delay to 1.0 seconds.
         */
        fun fromJson(obj: JsonObject?): DeckAction {
            // A null object yields None instead of throwing.
            obj ?: return None
            // A missing or unrecognised "type" falls through to the else branch and produces None.
            // For "multi", non-object array entries are dropped and each object is parsed
            // recursively. For example, [{"type":"nextPage"}, 5] gives Multi([NextPage]), and a
            // missing "steps" array gives an empty list.
            return when (obj.str("type")) {
                "open" -> Open(obj.str("target").orEmpty())
                "openApp" -> OpenApp(obj.str("target").orEmpty())
                "closeApp" -> CloseApp(obj.str("target").orEmpty())
                "openURL" -> OpenUrl(obj.str("target").orEmpty())
                "hotkey" -> Hotkey(obj.int("keyCode") ?: 0, obj.int("modifiers") ?: 0, obj.str("keyName").orEmpty())
                "multimedia" -> Multimedia(obj.str("command") ?: "playPause")
                "nextPage" -> NextPage
                "previousPage" -> PreviousPage
                "goToPage" -> GoToPage(obj.int("pageIndex") ?: 0)
                "openFolder" -> OpenFolder(obj.str("pageID").orEmpty())
                "closeFolder" -> CloseFolder
                "pageIndicator" -> PageIndicator
                "switchProfile" -> SwitchProfile(obj.str("profileID").orEmpty())
                "windowCommand" -> WindowCmd(WindowCommand.fromRaw(obj.str("command")))
                "stopSounds" -> StopSounds
                "multi" -> Multi(obj.arr("steps")?.mapNotNull { (it as? JsonObject)?.let(::fromJson) } ?: emptyList())
                "playSound" -> PlaySound(obj.str("target").orEmpty())
                "timer" -> Timer(obj.double("seconds") ?: 60.0)
                "typeText" -> TypeText(obj.str("text").orEmpty(), obj.bool("pressEnter") ?: false)
                "delay" -> Delay(obj.double("seconds") ?: 1.0)
                "sleep" -> Sleep
                "none" -> None
                else -> None
            }
        }
    }
}
