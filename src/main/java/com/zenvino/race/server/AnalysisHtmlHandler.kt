package com.zenvino.race.server

import android.content.res.AssetManager
import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/** GET — serve the analysis page from assets, cached on the server after the first read. */
internal suspend fun RoutingContext.analysisHtmlHandler(server: EmbeddedServer, assets: AssetManager) {
    // Concurrent first requests may each read the asset; later requests reuse the stored text, and
    // use closes the reader.
    val page = server.analysisHtml ?: assets.open("analysis.html").bufferedReader(Charsets.UTF_8)
        .use { it.readText() }.also { server.analysisHtml = it }
    call.respondText(page, ContentType.Text.Html)
}
