package com.zenvino.race.server

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame

/**
 * Registers a client, sends the current snapshot, then drains incoming frames until disconnect,
 * unregistering on the way out.
 */
internal suspend fun DefaultWebSocketServerSession.serveWebSocket(engine: ServerEngine) {
    // Added before the snapshot is sent, so updates broadcast in between still reach this client.
    engine.broadcaster.add(this)
    try {
        send(Frame.Text(engine.currentSnapshot()))
        for (frame in incoming) {
            // Drain client frames; snapshots are server → client only.
        }
    } finally {
        // Runs on disconnect, cancellation or send failure too.
        engine.broadcaster.remove(this)
    }
}
