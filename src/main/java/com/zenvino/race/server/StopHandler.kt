/*
 * Handles a stop-all request: records it through the engine's logStopAll, then answers with a JSON
 * acknowledgement naming the command.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.DumpCollector
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** STOP for all tags. The request body is read but not used. */
suspend fun RoutingContext.handleStop(engine: ServerEngine) {
    call.receiveJsonBody()
    engine.logStopAll()
    call.respondJson(
        buildJsonObject {
            put("ok", JsonPrimitive(true))
            put("cmd", JsonPrimitive("STOP"))
            // The tags array is always the full DumpCollector.TAG_IDS list, independent of the
            // request body.
            put("tags", JsonArray(DumpCollector.TAG_IDS.map { JsonPrimitive(it) }))
        }
    )
}
