package com.zenvino.race.server

import com.zenvino.race.dataplane.models.RecordingInfo
import com.zenvino.race.util.appJson

import io.ktor.server.routing.RoutingContext

/** GET handler: responds with the recorder's status. */
internal suspend fun RoutingContext.recordingStatus(engine: ServerEngine) =
    call.respondJson(appJson.encodeToJsonElement(RecordingInfo.serializer(), engine.recorder.status))
