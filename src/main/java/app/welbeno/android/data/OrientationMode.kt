/*
 * Lists orientation lock choices, each pairing a stored id with a title.
 */
package app.welbeno.android.data

/** Deck orientation lock. */
enum class OrientationMode(val raw: String, val title: String) {
    DYNAMIC("dynamic", "Dynamic"),
    PORTRAIT("portrait", "Portrait"),
    LANDSCAPE("landscape", "Landscape");

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown ids yield DYNAMIC.
         */
        fun fromRaw(raw: String?): OrientationMode =
            entries.firstOrNull { it.raw == raw } ?: DYNAMIC
    }
}
