/*
 * Handles an erase-all request: logs it on the engine, then replies with a JSON acknowledgement
 * listing every known tag id.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.DumpCollector
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** ERASE for all tags. The request body is read but not used. */
suspend fun RoutingContext.handleErase(engine: ServerEngine) {
    call.receiveJsonBody()
    engine.logEraseAll()
    call.respondJson(
        buildJsonObject {
            put("ok", JsonPrimitive(true))
            put("cmd", JsonPrimitive("ERASE"))
            // The tags list echoes every id in DumpCollector.TAG_IDS, in that order, not any tags
            // from the request.
            put("tags", JsonArray(DumpCollector.TAG_IDS.map { JsonPrimitive(it) }))
        }
    )
}
