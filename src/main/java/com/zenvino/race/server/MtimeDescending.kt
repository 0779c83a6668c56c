/*
 * Comparator that orders JSON objects newest first by their numeric "mtime" field.
 */
package com.zenvino.race.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** 依 "mtime" 由新到舊排序。 */
internal class MtimeDescending : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int {
        val mb = b["mtime"]!!.jsonPrimitive.long
        val ma = a["mtime"]!!.jsonPrimitive.long
        // Operands are swapped, b before a, so an mtime of 5 sorts ahead of 3.
        return compareValues(mb, ma)
    }
}
