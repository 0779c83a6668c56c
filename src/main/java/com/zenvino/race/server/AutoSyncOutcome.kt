/*
 * Result of one auto-sync attempt, used for retries and logging.
 */
package com.zenvino.race.server

internal enum class AutoSyncOutcome { SUCCESS, FAILURE, INTERRUPTED, DISABLED }
