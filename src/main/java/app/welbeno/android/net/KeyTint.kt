/*
 * Maps raw tint strings to a fixed set of key colours.
 */
package app.welbeno.android.net

enum class KeyTint(val raw: String) {
    GRAPHITE("graphite"), BLUE("blue"), PURPLE("purple"), TEAL("teal"),
    GREEN("green"), ORANGE("orange"), PINK("pink"), RED("red");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or unknown strings fall back to GRAPHITE.
         */
        fun fromRaw(raw: String?): KeyTint = entries.firstOrNull { it.raw == raw } ?: GRAPHITE
    }
}
