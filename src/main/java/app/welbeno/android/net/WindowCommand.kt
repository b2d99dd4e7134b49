/*
 * Maps raw command strings to a fixed set of window and app commands.
 */
package app.welbeno.android.net

/** Window/app command verb. */
enum class WindowCommand(val raw: String) {
    CLOSE_WINDOW("closeWindow"), MINIMIZE("minimize"), HIDE_APP("hideApp"), QUIT_APP("quitApp");
    /**
     * Null or unknown strings resolve to CLOSE_WINDOW instead of failing.
     */
    companion object { fun fromRaw(raw: String?): WindowCommand = entries.firstOrNull { it.raw == raw } ?: CLOSE_WINDOW }
}
