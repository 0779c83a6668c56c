package com.zenvino.race.server

import android.content.res.AssetManager
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

/**
 * Serves the bundled asset `echarts/{name}` as `application/javascript`.
 * Returns 404 if the name is missing or the asset can't be read.
 */
suspend fun RoutingContext.respondEchartsAsset(assets: AssetManager) {
    val name = call.parameters["name"]
    // A missing name parameter skips the asset lookup entirely.
    val content = name?.let {
        // Any failure opening or reading the asset becomes null and so a 404, not a 500.
        try { assets.open("echarts/$it").use { stream -> stream.readBytes() } }
        catch (e: Throwable) { null }
    }
    if (content == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    call.respondBytes(content, ContentType.Application.JavaScript)
}
