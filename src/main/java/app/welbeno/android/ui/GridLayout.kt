/*
 * Holds a grid's column and row counts and a transposed flag.
 */
package app.welbeno.android.ui

internal data class GridLayout(val columns: Int, val rows: Int, val transposed: Boolean)
