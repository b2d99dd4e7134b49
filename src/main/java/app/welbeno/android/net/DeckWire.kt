package app.welbeno.android.net

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlinx.serialization.json.JsonObject

object DeckWire {
    /** Hard ceiling on a single frame. */
    const val MAX_FRAME_LENGTH = 8 * 1024 * 1024

    /** The protocol version of this client. */
    const val PROTOCOL_VERSION = 1

    /** The DNS-SD service type of the host. */
    const val SERVICE_TYPE = "_welbeno._tcp."

    /** Write one length-prefixed JSON frame. */
    @Throws(IOException::class)
    fun writeFrame(out: DataOutputStream, message: DeckMessage) {
        val payload = message.toJson().toString().toByteArray(Charsets.UTF_8)
        // This throws IllegalArgumentException before anything is written, so the stream is not
        // left with half a frame.
        require(payload.size <= MAX_FRAME_LENGTH) { "Frame too large: ${payload.size}" }
        // The length prefix is four bytes. For example, a 300-byte payload is sent as 00 00 01 2C.
        out.writeInt(payload.size) // big-endian length prefix
        out.write(payload)
        out.flush()
    }

    /** Read one length-prefixed JSON frame. Returns null if the frame is not a valid envelope. */
    @Throws(IOException::class)
    fun readFrame(input: DataInputStream): DeckMessage? {
        val length = input.readInt()
        // The length is checked before allocating, so a corrupt prefix cannot force a huge buffer.
        // The stream position is then unreliable, so this throws.
        if (length <= 0 || length > MAX_FRAME_LENGTH) throw IOException("Invalid frame length: $length")
        val payload = ByteArray(length)
        input.readFully(payload)
        return try {
            val root = json.parseToJsonElement(payload.toString(Charsets.UTF_8))
            (root as? JsonObject)?.let { DeckMessage.fromJson(it) }
        } catch (_: Exception) {
            // The whole payload was already read, so bad JSON drops only this frame and the stream
            // stays aligned.
            null
        }
    }
}
