/*
 * Stores recording templates as one JSON array in a single file, each entry an object with id,
 * name and races. Every read parses the whole file again, and save and delete rewrite the whole
 * array by writing a temporary file and renaming it over the real one. All public methods
 * synchronize on the instance, so the read, change and write steps of one call do not interleave
 * with another call on the same instance.
 */
package com.zenvino.race.dataplane

import com.zenvino.race.util.appJson
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RecordingTemplates internal constructor(private val file: File) {
    @Synchronized
    fun list(): JsonArray =
        if (file.exists()) appJson.parseToJsonElement(file.readText()).jsonArray else JsonArray(emptyList())

    @Synchronized
    fun save(body: JsonObject): JsonObject {
        val races = RecordingPlan.validateRaces(body["races"])
        // A missing name counts as empty, and any non-string value fails with
        // IllegalArgumentException; the name is trimmed before the length check.
        val name = (body["name"] ?: JsonPrimitive("")).let { element ->
            require(element is JsonPrimitive && element.isString) { "Template name must be a string" }
            element.content.trim()
        }
        require(name.length <= 100) { "Template name must be at most 100 characters" }

        val items = list().map { it.jsonObject }.toMutableList()
        // A JSON null id is treated like an absent id, meaning a new template is created.
        val id = body["id"]?.takeIf { it !is JsonNull }
        val index = items.indexOfFirst { it["id"] == id }
        // A given id must match an existing entry's id element exactly; an unknown id fails
        // instead of creating an entry under that id.
        require(id == null || index >= 0) { "Template not found" }
        // An empty name takes the smallest unused number: with "Template 1" and "Template 3"
        // present, the loop stops at 2.
        val finalName = name.ifEmpty {
            var number = 1
            while (items.any { it["name"]?.jsonPrimitive?.content == "Template $number" }) number += 1
            "Template $number"
        }
        val template = buildJsonObject {
            // New ids are the random UUID with hyphens removed, leaving 32 hex characters.
            put("id", id ?: JsonPrimitive(UUID.randomUUID().toString().replace("-", "")))
            put("name", finalName)
            put("races", JsonArray(races.map(RaceStep::json)))
        }
        // An update keeps the entry at its old position; a new template is appended.
        if (index >= 0) items[index] = template else items += template
        write(JsonArray(items))
        return template
    }

    @Synchronized
    fun delete(id: String): Boolean {
        val items = list()
        // Removes every entry whose id content equals the argument; if none match, the file is
        // left untouched and false is returned.
        val next = items.filter { it.jsonObject["id"]?.jsonPrimitive?.content != id }
        if (next.size == items.size) return false
        write(JsonArray(next))
        return true
    }

    private fun write(items: JsonArray) {
        file.parentFile?.mkdirs()
        // The temporary file sits in the same directory as the target, so the rename does not move
        // it to another directory.
        val temporary = File(file.parentFile, "${file.nameWithoutExtension}.tmp")
        temporary.writeText(appJson.encodeToString(JsonArray.serializer(), items))
        check(temporary.renameTo(file)) { "Could not save recording templates" }
    }
}
