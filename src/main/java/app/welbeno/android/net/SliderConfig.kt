/*
 * Holds a slider's target, read from a JSON object.
 */
package app.welbeno.android.net

import kotlinx.serialization.json.JsonObject

data class SliderConfig(val target: String = "systemVolume") {
    companion object {
        /**
         * A null from str gives "systemVolume", the same as the constructor default.
         */
        fun fromJson(obj: JsonObject): SliderConfig = SliderConfig(
            target = obj.str("target") ?: "systemVolume",
        )
    }
}
