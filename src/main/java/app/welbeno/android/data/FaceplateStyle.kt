package app.welbeno.android.data

/** The faceplate style; encoded as a stable id. */
enum class FaceplateStyle(val raw: String, val title: String) {
    CARBON("carbon", "Carbon"),
    SLATE("slate", "Slate"),
    AURORA("aurora", "Aurora"),
    GRAPHITE("graphite", "Graphite");

    companion object {
        /**
         * A null or unknown stored value falls back to CARBON; keep existing raw ids unchanged.
         */
        fun fromRaw(raw: String?): FaceplateStyle =
            entries.firstOrNull { it.raw == raw } ?: CARBON
    }
}
