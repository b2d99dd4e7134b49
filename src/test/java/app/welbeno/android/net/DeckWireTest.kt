package app.welbeno.android.net

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class DeckWireTest {
    private fun frames(vararg payloads: String): DataInputStream {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            payloads.forEach { val utf8 = it.toByteArray(); writeInt(utf8.size); write(utf8) }
        }
        return DataInputStream(ByteArrayInputStream(bytes.toByteArray()))
    }

    @Test
    fun aFrameThatIsBadJsonOrOfNoKnownTypeIsDroppedAndTheStreamStaysAligned() {
        val input = frames(
            "{not json",
            "[1, 2]",
            """{"type":"rumble","keyID":"a"}""",
            """{"type":"keyState"}""",
            """{"type":"keyState","keyID":"K1","label":"On"}""",
        )
        repeat(4) { assertNull(DeckWire.readFrame(input)) }
        assertEquals(DeckMessage.KeyState("K1", "On", null), DeckWire.readFrame(input))
    }

    @Test
    fun aFrameWithABadLengthEndsTheStream() {
        for (length in listOf(0, -1, DeckWire.MAX_FRAME_LENGTH + 1)) {
            val input = DataInputStream(ByteArrayInputStream(ByteArrayOutputStream().also { DataOutputStream(it).writeInt(length) }.toByteArray()))
            try {
                DeckWire.readFrame(input)
                fail("length $length was read")
            } catch (_: IOException) {
            }
        }
    }
}
