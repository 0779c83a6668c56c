/*
 * Assembles the current race-state pieces into one JSON object and returns it as text. Each model
 * value is encoded with its generated serializer through the shared appJson instance, while maps
 * become nested objects keyed by their original keys. A missing start line or target is written as
 * JSON null, and the dump and log entries are inserted as already-built JSON without re-encoding.
 * build keeps no state between calls, so callers need no particular call order.
 */
package com.zenvino.race.dataplane

import com.zenvino.race.dataplane.models.Anchor
import com.zenvino.race.dataplane.models.RecordingInfo
import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.dataplane.models.RosterEntry
import com.zenvino.race.dataplane.models.StartLine
import com.zenvino.race.dataplane.models.Tag
import com.zenvino.race.dataplane.models.Target
import com.zenvino.race.util.appJson

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Composite state snapshot serialized as a single JSON object. */
object StateSnapshot {
    /**
     * The optional log and roster parameters default to empty, so the output still carries those
     * keys, as {} or [] rather than omitting them.
     */
    fun build(
        anchors: Map<String, Anchor>,
        tags: Map<String, Tag>,
        athletes: Map<String, String>,
        startLine: StartLine?,
        target: Target?,
        recording: RecordingInfo,
        replay: ReplayInfo,
        dump: JsonObject,
        tagLog: Map<String, JsonObject> = emptyMap(),
        configLog: Map<String, JsonObject> = emptyMap(),
        roster: List<RosterEntry> = emptyList(),
    ): String {
        val root = buildJsonObject {
            put("anchors", mapJson(anchors, Anchor.serializer()))
            put("tags", mapJson(tags, Tag.serializer()))
            // Athlete values are written as plain JSON strings, so a name like Ana becomes "Ana"
            // under its map key.
            put("athletes", buildJsonObject { athletes.forEach { (k, v) -> put(k, JsonPrimitive(v)) } })
            put("roster", appJson.encodeToJsonElement(ListSerializer(RosterEntry.serializer()), roster))
            // Falling back to JsonNull keeps the key present: a null startLine yields
            // "start_line":null.
            put("start_line", startLine?.let { appJson.encodeToJsonElement(StartLine.serializer(), it) } ?: JsonNull)
            put("target", target?.let { appJson.encodeToJsonElement(Target.serializer(), it) } ?: JsonNull)
            put("recording", appJson.encodeToJsonElement(RecordingInfo.serializer(), recording))
            // The dump is inserted unchanged as a nested object.
            put("dump", dump)
            put("tag_log", buildJsonObject { tagLog.forEach { (k, v) -> put(k, v) } })
            put("config_log", buildJsonObject { configLog.forEach { (k, v) -> put(k, v) } })
            put("replay", appJson.encodeToJsonElement(ReplayInfo.serializer(), replay))
        }
        // Keys come out in the order they were put above.
        return root.toString()
    }

    /**
     * Because the input is a Map, keys are unique, and an empty map gives {}.
     */
    private fun <T> mapJson(map: Map<String, T>, serializer: KSerializer<T>): JsonObject =
        buildJsonObject { map.forEach { (k, v) -> put(k, appJson.encodeToJsonElement(serializer, v)) } }
}
