package com.zenvino.race.server

/** Returns the sorted local paths whose fingerprint is missing or different in [remote]. */
object SyncReconciler {
    /**
     * Paths found only in remote are never returned, and an empty local map yields an empty list.
     */
    fun pendingPaths(
        local: Map<String, SyncFingerprint>,
        remote: Map<String, SyncFingerprint>,
    ): List<String> = local.keys.filter { remote[it] != local[it] }.sorted()
}
