/*
 * Lists the theme appearance choices, each tied to its raw string, with a derived display title.
 */
package app.welbeno.android.net

enum class ThemeAppearance(val raw: String) {
    SYSTEM("system"), DARK("dark"), LIGHT("light");

    /** Capitalized label ("System"/"Dark"/"Light"). */
    val title: String get() = raw.replaceFirstChar { it.uppercase() }

    companion object {
        /**
         * Matching is exact, so null, unknown or differently cased values resolve to SYSTEM.
         */
        fun fromRaw(raw: String?): ThemeAppearance =
            entries.firstOrNull { it.raw == raw } ?: SYSTEM
    }
}
