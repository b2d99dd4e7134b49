package app.welbeno.android

import app.welbeno.android.data.AppSettings
import app.welbeno.android.net.ConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.junit.rules.ExternalResource

/**
 * Robolectric keeps statics between the tests of one JVM but gives each test a new Application:
 * this drops the process-wide singletons (closing the old connection) before the activity starts.
 */
class FreshSingletons : ExternalResource() {
    override fun before() {
        ConnectionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { field ->
            (field.get(null) as ConnectionManager?)?.let { old ->
                ConnectionManager::class.java.getDeclaredMethod("teardownConnection").apply { isAccessible = true }.invoke(old)
                (ConnectionManager::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(old) as CoroutineScope).cancel()
            }
            field.set(null, null)
        }
        AppSettings::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        for (name in listOf("vibrator", "prefs")) {
            Haptics::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
