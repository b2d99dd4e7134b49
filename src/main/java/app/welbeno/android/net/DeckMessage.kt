package app.welbeno.android.net

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One message of the Welbeno wire protocol v1, serialized as a flat JSON
 * object tagged by `"type"`.
 */
sealed class DeckMessage {
    /** Phone -> computer. Introduces the device. */
    data class Hello(val deviceName: String, val model: String) : DeckMessage()

    /** Phone -> computer. A phone button was pressed. */
    data class KeyPress(val keyId: String) : DeckMessage()

    /** Phone -> computer. A phone slider's 0..1 value changed. */
    data class SliderChange(val keyId: String, val value: Double) : DeckMessage()

    /** Computer -> phone. Connection accepted. */
    data class Welcome(val hostName: String) : DeckMessage()

    /** Computer -> phone. The full current deck. */
    data class Profile(val profile: DeckProfile) : DeckMessage()

    /** Computer -> phone. Live update for one button. */
    data class KeyState(val keyId: String, val label: String?, val symbol: String?) : DeckMessage()

    data object Ping : DeckMessage()
    data object Pong : DeckMessage()

    /** The wire shape: a flat JSON object carrying a `type` tag. */
    fun toJson(): JsonObject = when (this) {
        is Hello -> buildJsonObject {
            put("type", "hello")
            // Only Hello carries the protocol version, and fromJson never checks it.
            put("version", DeckWire.PROTOCOL_VERSION)
            put("deviceName", deviceName)
            put("model", model)
        }
        is KeyPress -> buildJsonObject {
            put("type", "keyPress")
            // The wire key is spelled "keyID", not keyId. fromJson reads the same spelling, so
            // both places must change together.
            put("keyID", keyId)
        }
        is SliderChange -> buildJsonObject {
            put("type", "sliderChange")
            put("keyID", keyId)
            // Clamped again on send, so 1.3 goes out as 1.0 and -0.2 as 0.0. fromJson clamps the
            // same way when a message is received.
            put("value", value.coerceIn(0.0, 1.0))
        }
        is Ping -> buildJsonObject { put("type", "ping") }
        is Pong -> buildJsonObject { put("type", "pong") }
        // Receive-only shapes never need encoding on the phone.
        is Welcome, is Profile, is KeyState -> error("DeckMessage.${this::class.simpleName} is receive-only and is never encoded")
    }

    /**
     * Hello and Welcome fall back to default names when fields are missing. Only Profile and the
     * keyed messages decode to null when a body field is missing.
     */
    companion object {
        /** Decodes a flat wire object; null when `type` is unknown or a body field is missing. */
        fun fromJson(obj: JsonObject): DeckMessage? = when (obj.str("type")) {
            "hello" -> Hello(obj.str("deviceName") ?: "Device", obj.str("model") ?: "")
            "welcome" -> Welcome(obj.str("hostName") ?: "Computer")
            "profile" -> obj.obj("profile")?.let { Profile(DeckProfile.fromJson(it)) }
            "keyPress" -> obj.str("keyID")?.let(::KeyPress)
            "sliderChange" ->
                obj.str("keyID")?.let { SliderChange(it, (obj.double("value") ?: 0.0).coerceIn(0.0, 1.0)) }
            "keyState" -> obj.str("keyID")?.let { KeyState(it, obj.str("label"), obj.str("symbol")) }
            "ping" -> Ping
            "pong" -> Pong
            else -> null
        }
    }
}
