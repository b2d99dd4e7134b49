/*
 * Builds one deck page from a flat JSON object, with only the id required; a missing name, folder
 * flag or key list falls back to empty or false.
 */
package app.welbeno.android.net

import kotlinx.serialization.json.JsonObject

/**
 * A page of the deck, optionally a folder, holding its keys.
 */
data class DeckPage(
    val id: String,
    val name: String = "",
    val isFolder: Boolean = false,
    val keys: List<DeckKey> = emptyList(),
) {
    companion object {
        fun fromJson(obj: JsonObject): DeckPage? {
            // A page without a string id decodes to null.
            val id = obj.str("id") ?: return null
            // Key entries that are not JSON objects are dropped, and an absent keys array gives an
            // empty list.
            return DeckPage(
                id = id,
                name = obj.str("name").orEmpty(),
                isFolder = obj.bool("isFolder") ?: false,
                keys = obj.arr("keys")
                    ?.mapNotNull { (it as? JsonObject)?.let(DeckKey::fromJson) }
                    .orEmpty(),
            )
        }
    }
}
