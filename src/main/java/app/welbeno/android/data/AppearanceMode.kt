/*
 * Lists colour scheme choices, each pairing a stored id with a display title.
 */
package app.welbeno.android.data

/** Colour scheme preference. */
enum class AppearanceMode(val raw: String, val title: String) {
    SYSTEM("system", "System"),
    DARK("dark", "Dark"),
    LIGHT("light", "Light");

    companion object {
        /**
         * Null or unmatched ids yield SYSTEM.
         */
        fun fromRaw(raw: String?): AppearanceMode =
            entries.firstOrNull { it.raw == raw } ?: SYSTEM
    }
}
