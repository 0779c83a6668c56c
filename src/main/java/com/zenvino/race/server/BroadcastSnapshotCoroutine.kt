/*
 * Suspending ServerEngine extension that only delegates to broadcastSnapshot, adding nothing.
 */
package com.zenvino.race.server

internal suspend fun ServerEngine.broadcastDumpSnapshot() {
    broadcastSnapshot()
}
