package app.welbeno.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.welbeno.android.data.AppSettings

/**
 * Haptic feedback engine for the Welbeno controller.
 *
 * Each kind of interaction gets its own effect: a predefined effect on API 29+,
 * or a tuned one-shot on older platforms.
 *
 * The engine is a process-wide singleton gated by the `settings.hapticsEnabled`
 * preference, read via [enabled] on each interaction. All calls are wrapped in
 * try/catch so a device without a vibrator silently no-ops instead of crashing.
 *
 * Call [init] before any interaction.
 */
object Haptics {

    private var vibrator: Vibrator? = null
    private var prefs: SharedPreferences? = null

    /** Resolve the system vibrator and the settings prefs. Safe to call repeatedly. */
    fun init(context: Context) {
        // Returns early only once a vibrator has been resolved. If the lookup gave null, a later
        // call retries both the vibrator and the prefs.
        if (vibrator != null) return
        // VibratorManager needs API 31 (S); older platforms only have the deprecated
        // VIBRATOR_SERVICE.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // Open the AppSettings prefs file by its name, so the toggle is honored
        // without sharing the AppSettings instance.
        prefs = context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** True when the user has not disabled haptics in Settings. */
    private val enabled: Boolean
        get() = prefs?.getBoolean(AppSettings.KEY_HAPTICS, true) ?: true

    // ── Public triggers ──────────────────────────────────────────────────

    /** A KEY-DOWN "press". Primary action: key press-down. */
    fun pressDown() {
        // Read on every call, so flipping the setting takes effect without a restart. Before init,
        // prefs is null and haptics count as enabled.
        if (!enabled) return
        vibrate(predefined(VibrationEffect.EFFECT_CLICK, 20, 180))
    }

    /** A crisp, lighter KEY-UP "release". */
    fun pressUp() {
        if (!enabled) return
        vibrate(predefined(VibrationEffect.EFFECT_TICK, 10, 80))
    }

    /** A gentle tick for non-destructive navigation (page flips). */
    fun navigate() {
        if (!enabled) return
        vibrate(predefined(VibrationEffect.EFFECT_TICK, 10, 90))
    }

    /** A double click for a successful connection. */
    fun connected() {
        if (!enabled) return
        vibrate(predefined(VibrationEffect.EFFECT_DOUBLE_CLICK, 30, 200))
    }

    /** A single crisp tock for a dropped connection. */
    fun disconnected() {
        if (!enabled) return
        // Uses a plain one-shot on every API level, so it feels the same everywhere.
        vibrate(VibrationEffect.createOneShot(40, 140))
    }

    /**
     * A light per-step click.
     *
     * @param value 0…1 used to derive a subtle amplitude ramp.
     */
    fun ratchet(value: Float) {
        if (!enabled) return
        // Maps 0…1 onto 40…255, e.g. 0 → 40, 0.5 → 147 (147.5 truncated), 1 → 255. Out-of-range
        // input is clamped: -1 gives -175 → 1, and 2 gives 470 → 255. The floor is 1 because a
        // one-shot amplitude must lie in 1…255 (or be DEFAULT_AMPLITUDE).
        val amplitude = (40 + (215 * value)).toInt().coerceIn(1, 255)
        vibrate(VibrationEffect.createOneShot(12, amplitude))
    }

    // ── Internals ────────────────────────────────────────────────────────

    /**
     * The predefined effect on API 29+, or a one-shot with the given duration
     * and amplitude on older platforms.
     */
    private fun predefined(effectId: Int, fallbackMs: Long, fallbackAmplitude: Int): VibrationEffect {
        // createPredefined exists only from API 29 (Q); older platforms get the tuned one-shot
        // instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VibrationEffect.createPredefined(effectId)
        } else {
            VibrationEffect.createOneShot(fallbackMs, fallbackAmplitude)
        }
    }

    /** Deliver a single effect; swallow any exception so a bad device can't crash. */
    private fun vibrate(effect: VibrationEffect) {
        try {
            // A null vibrator (before init, or none on the device) makes this a no-op.
            vibrator?.vibrate(effect)
        } catch (_: Exception) {
            // No vibrator / unsupported effect — silently no-op.
        }
    }
}
