package app.welbeno.android.net

/** The kind of a key: a button or a slider. */
enum class KeyKind(val raw: String) {
    BUTTON("button"), SLIDER("slider");

    companion object {
        /**
         * An unknown or null raw value falls back to BUTTON. Matching is case-sensitive.
         */
        fun fromRaw(raw: String?): KeyKind = entries.firstOrNull { it.raw == raw } ?: BUTTON
    }
}
