package app.welbeno.android.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Shared JSON helpers for the Welbeno wire protocol.
 *
 * Parsing is deliberately lenient: unknown keys are ignored and every field is
 * read as nullable, so callers can supply their own fallbacks.
 */

/** Root JSON parser — tolerant of unknown keys. */
internal val json = Json { ignoreUnknownKeys = true }

// ── tiny typed accessors over the lenient JSON model ──────────────────────────

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * A value of the wrong type gives null instead of throwing. For example, "2.5" is not an Int.
 */
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

internal fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/**
 * A key holding a non-object, such as an array or a string, gives null.
 */
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

internal fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

/**
 * Entries that are not primitives are skipped, and so are JSON nulls. A number entry is kept as
 * its text, so 5 becomes "5".
 */
internal fun JsonObject.strList(key: String): List<String>? =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
