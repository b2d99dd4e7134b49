package app.welbeno.android.net

import kotlinx.serialization.json.JsonObject

/** The deck layout: grid size, theme and pages. */
data class DeckProfile(
    val id: String,
    val name: String = "Profile",
    val columns: Int = 5,
    val rows: Int = 3,
    val theme: DeckTheme = DeckTheme(),
    val pages: List<DeckPage> = emptyList(),
) {
    /** The pages that are not folders. */
    val topLevelPages: List<DeckPage> get() = pages.filter { !it.isFolder }

    /** Look up a page by its id, ignoring case. */
    fun pageWithId(id: String): DeckPage? =
        pages.firstOrNull { it.id.equals(id, ignoreCase = true) }

    companion object {
        /**
         * Missing id becomes an empty string. Columns and rows are raised to at least 1, so 0
         * becomes 1 and the grid is never empty. Page entries that are not objects are dropped.
         */
        fun fromJson(obj: JsonObject): DeckProfile = DeckProfile(
            id = obj.str("id").orEmpty(),
            name = obj.str("name") ?: "Profile",
            columns = (obj.int("columns") ?: 5).coerceAtLeast(1),
            rows = (obj.int("rows") ?: 3).coerceAtLeast(1),
            theme = DeckTheme.fromJson(obj.obj("theme")),
            pages = obj.arr("pages")?.mapNotNull { element ->
                (element as? JsonObject)?.let { DeckPage.fromJson(it) }
            } ?: emptyList(),
        )
    }
}
