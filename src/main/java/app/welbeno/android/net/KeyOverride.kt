package app.welbeno.android.net

/** A user override for a key's label and symbol. */
data class KeyOverride(val label: String?, val symbol: String?)
