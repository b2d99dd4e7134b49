package app.welbeno.android

/** Navigation route keys. */
internal object Screens {
    /**
     * Each route key must stay unique and unchanged once referenced.
     */
    const val CONNECTIONS = "connections"
    const val SETTINGS = "settings"
}
