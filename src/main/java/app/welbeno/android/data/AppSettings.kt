package app.welbeno.android.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Disk-backed app preferences. Every value is a Compose [mutableStateOf]
 * so screens recompose when a preference flips, and each property *also* persists
 * to SharedPreferences so it survives process death.
 *
 * Access via [get] with an [android.content.Context]; the instance is built
 * from the application context.
 */
class AppSettings private constructor(context: Context) {

    /** Haptics and ConnectionManager open this same file through PREFS_NAME. */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Observable state ──────────────────────────────────────────────────

    private val _appearance: MutableState<AppearanceMode> = mutableStateOf(
        AppearanceMode.fromRaw(prefs.getString(KEY_APPEARANCE, null)),
    )
    private val _orientation: MutableState<OrientationMode> = mutableStateOf(
        OrientationMode.fromRaw(prefs.getString(KEY_ORIENTATION, null)),
    )
    private val _faceplate: MutableState<FaceplateStyle> = mutableStateOf(
        FaceplateStyle.fromRaw(prefs.getString(KEY_FACEPLATE, null)),
    )
    /**
     * Default true must match the default Haptics uses when reading this key, or the two would
     * disagree before the first write.
     */
    private val _hapticsEnabled: MutableState<Boolean> = mutableStateOf(
        prefs.getBoolean(KEY_HAPTICS, true),
    )

    // ── Read-write properties ─────────────────────────────────────────────

    var appearance: AppearanceMode
        get() = _appearance.value
        set(value) {
            // State is set first so the UI recomposes at once; apply() then persists
            // asynchronously, so a crash right after can lose the write.
            _appearance.value = value
            prefs.edit().putString(KEY_APPEARANCE, value.raw).apply()
        }

    var orientation: OrientationMode
        get() = _orientation.value
        set(value) {
            _orientation.value = value
            prefs.edit().putString(KEY_ORIENTATION, value.raw).apply()
        }

    var faceplate: FaceplateStyle
        get() = _faceplate.value
        set(value) {
            _faceplate.value = value
            prefs.edit().putString(KEY_FACEPLATE, value.raw).apply()
        }

    var hapticsEnabled: Boolean
        get() = _hapticsEnabled.value
        set(value) {
            _hapticsEnabled.value = value
            prefs.edit().putBoolean(KEY_HAPTICS, value).apply()
        }

    companion object {
        const val PREFS_NAME = "welbeno.settings"
        const val KEY_APPEARANCE = "settings.appearance"
        const val KEY_ORIENTATION = "settings.orientation"
        const val KEY_FACEPLATE = "settings.faceplate"
        const val KEY_HAPTICS = "settings.hapticsEnabled"
        const val KEY_PREFERRED_HOST = "settings.preferredHost"

        @Volatile
        private var INSTANCE: AppSettings? = null

        /** The process-wide settings instance; first call constructs it. */
        fun get(context: Context): AppSettings =
            INSTANCE ?: synchronized(this) {
                // Double-checked locking over the @Volatile field builds one instance even under
                // concurrent first calls. Holding the application context keeps no Activity alive.
                INSTANCE ?: AppSettings(context.applicationContext).also { INSTANCE = it }
            }
    }
}
