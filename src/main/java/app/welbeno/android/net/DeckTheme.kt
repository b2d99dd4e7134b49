/*
 * Holds the deck's theme settings and builds them from lenient JSON, where each missing field
 * takes the same default the constructor uses.
 */
package app.welbeno.android.net

import kotlinx.serialization.json.JsonObject

/** The deck's visual theme — appearance, accent, palette and colour cycling. */
data class DeckTheme(
    val appearance: ThemeAppearance = ThemeAppearance.SYSTEM,
    val accentHex: String = "#4F8DFF",
    val palette: List<String> = emptyList(),
    val rgbCycle: Boolean = false,
    val cycleSeconds: Double = 12.0,
    val tintKeys: Boolean = true,
) {
    companion object {
        /**
         * Shared all-defaults instance, returned when no theme object is present.
         */
        val DEFAULT = DeckTheme()

        fun fromJson(obj: JsonObject?): DeckTheme {
            // A profile whose JSON has no "theme" object gets DEFAULT here.
            if (obj == null) return DEFAULT
            // cycleSeconds is raised to at least 2.0, so 0.5 becomes 2.0 and a missing value
            // becomes 12.0.
            return DeckTheme(
                appearance = ThemeAppearance.fromRaw(obj.str("appearance")),
                accentHex = obj.str("accentHex") ?: "#4F8DFF",
                palette = obj.strList("palette") ?: emptyList(),
                rgbCycle = obj.bool("rgbCycle") ?: false,
                cycleSeconds = (obj.double("cycleSeconds") ?: 12.0).coerceAtLeast(2.0),
                tintKeys = obj.bool("tintKeys") ?: true,
            )
        }
    }
}
