/*
 * Only FAILURE and INTERRUPTED are retried; SUCCESS and DISABLED are not.
 */
package com.zenvino.race.server

internal object AutoSyncRetryPolicy {
    fun shouldRetry(outcome: AutoSyncOutcome): Boolean =
        outcome == AutoSyncOutcome.FAILURE || outcome == AutoSyncOutcome.INTERRUPTED
}
