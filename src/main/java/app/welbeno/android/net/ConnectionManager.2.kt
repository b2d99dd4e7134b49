package app.welbeno.android.net

import java.net.Socket

/**
 * Swallows any exception from close, so cleanup never throws.
 */
private fun Socket.closeQuietly() {
    try {
        close()
    } catch (_: Exception) {}
}
