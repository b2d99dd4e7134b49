package app.welbeno.android.net

import kotlinx.serialization.json.JsonObject

/**
 * A grid tile whose slot is a flat index: with 4 columns, slot 6 is row 1, column 2.
 */
data class DeckKey(
    val id: String,
    val slot: Int,
    val label: String = "",
    val symbol: String = "square.dashed",
    val tint: KeyTint = KeyTint.GRAPHITE,
    val action: DeckAction = DeckAction.None,
    val kind: KeyKind = KeyKind.BUTTON,
    /** Number of columns this tile occupies. */
    val colSpan: Int = 1,
    /** Number of rows this tile occupies. */
    val rowSpan: Int = 1,
    /** Optional custom image as base-64 data. */
    val imageBase64: String? = null,
    /** Slider-specific configuration, if any. */
    val slider: SliderConfig? = null,
) {
    /** Row index derived from slot and the layout's column count. */
    fun row(columns: Int): Int = slot / columns.coerceAtLeast(1)

    /** Column index derived from slot and the layout's column count. */
    fun column(columns: Int): Int = slot % columns.coerceAtLeast(1)

    companion object {
        // Returns null when id or slot is absent; other fields fall back.
        fun fromJson(obj: JsonObject): DeckKey? {
            val id = obj.str("id") ?: return null
            val slot = obj.int("slot") ?: return null
            // A missing label or symbol becomes an empty string, not the constructor default;
            // spans below 1 are raised to 1.
            return DeckKey(
                id = id,
                slot = slot,
                label = obj.str("label").orEmpty(),
                symbol = obj.str("symbol").orEmpty(),
                tint = KeyTint.fromRaw(obj.str("tint")),
                action = DeckAction.fromJson(obj.obj("action")),
                kind = KeyKind.fromRaw(obj.str("kind")),
                colSpan = (obj.int("colSpan") ?: 1).coerceAtLeast(1),
                rowSpan = (obj.int("rowSpan") ?: 1).coerceAtLeast(1),
                imageBase64 = obj.str("imageBase64"),
                slider = obj.obj("slider")?.let { SliderConfig.fromJson(it) },
            )
        }
    }
}
