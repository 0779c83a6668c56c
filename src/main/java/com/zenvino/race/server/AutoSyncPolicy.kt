/*
 * Decides whether automatic upload may run: autoUpload must be on and both token and URL must be
 * non-blank.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.SyncConfig

internal object AutoSyncPolicy {
    fun canRun(config: SyncConfig): Boolean =
        config.autoUpload && config.token.isNotBlank() && config.url.isNotBlank()

    /**
     * Checks run in the same order as canRun, so the first failing condition is named; "enabled"
     * is returned when none fail.
     */
    fun disabledReason(config: SyncConfig): String = when {
        !config.autoUpload -> "Auto upload is off"
        config.token.isBlank() -> "sync token is blank"
        config.url.isBlank() -> "sync URL is blank"
        else -> "enabled"
    }

    /**
     * upload is called only when canRun passes; otherwise DISABLED is returned without calling it.
     */
    suspend fun runIfEnabled(
        config: SyncConfig,
        upload: suspend () -> AutoSyncOutcome,
    ): AutoSyncOutcome = if (canRun(config)) upload() else AutoSyncOutcome.DISABLED
}
