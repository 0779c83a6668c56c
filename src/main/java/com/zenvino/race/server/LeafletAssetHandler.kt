/*
 * Serves bundled leaflet files named by the route's name parameter, answering 404 when it is
 * absent or unreadable.
 */
package com.zenvino.race.server

import android.content.res.AssetManager
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

/** Serves a file from the bundled "leaflet" assets; non-.css files are sent as JavaScript. */
suspend fun RoutingContext.respondLeafletAsset(assets: AssetManager) {
    val name = call.parameters["name"]
    if (name == null) {
        call.respond(HttpStatusCode.NotFound); return
    }
    // Any failure opening or reading the asset becomes null, so a missing file yields 404 rather
    // than an exception.
    val bytes = runCatching { assets.open("leaflet/$name").use { it.readBytes() } }.getOrNull()
    if (bytes == null) {
        call.respond(HttpStatusCode.NotFound)
    } else {
        val ct = if (name.endsWith(".css")) ContentType.Text.CSS else ContentType.Application.JavaScript
        call.respondBytes(bytes, ct)
    }
}
