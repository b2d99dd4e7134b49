/*
 * Ties a deck key to its grid row, column and span counts.
 */
package app.welbeno.android.ui

import app.welbeno.android.net.DeckKey

internal data class PlacedKey(val key: DeckKey, val row: Int, val col: Int, val colSpan: Int, val rowSpan: Int)
