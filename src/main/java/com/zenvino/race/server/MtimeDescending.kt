package com.zenvino.race.server

import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** 依 "mtime" 由新到舊排序。 */
internal class MtimeDescending : Comparator<kotlinx.serialization.json.JsonObject> {
    override fun compare(a: kotlinx.serialization.json.JsonObject, b: kotlinx.serialization.json.JsonObject): Int {
        // Operands are swapped so a larger mtime sorts first; an object without "mtime" throws.
        val ma = b["mtime"]!!.jsonPrimitive.long
        val mb = a["mtime"]!!.jsonPrimitive.long
        return compareValues(ma, mb)
    }
}
