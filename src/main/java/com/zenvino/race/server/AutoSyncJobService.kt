/*
 * Runs an automatic upload of all data when the Android job scheduler starts this service. Each
 * start launches a coroutine on an IO scope and keeps it in running under its job id, and a new
 * start for the same id cancels the earlier one. The coroutine waits for configuration, uploads
 * through AutoSyncPolicy, turns the result into an AutoSyncOutcome and reports to the scheduler,
 * with retries decided by AutoSyncRetryPolicy. onStopJob and onDestroy cancel the coroutines.
 */
package com.zenvino.race.server

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import com.zenvino.race.HksiApp
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AutoSyncJobService : JobService() {
    /**
     * A SupervisorJob keeps one failing job coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = ConcurrentHashMap<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false tells the scheduler that no work is still running for this job.
        val app = application as? HksiApp ?: run {
            Log.e(TAG, "unexpected Application type")
            return false
        }
        val job = scope.launch {
            // runCatching also catches CancellationException, so getOrElse rethrows it and
            // cancellation ends the coroutine instead of counting as FAILURE.
            val outcome = runCatching {
                app.awaitConfigReady()
                val cfg = app.engine.syncConfig
                AutoSyncPolicy.runIfEnabled(cfg) {
                    val r = app.engine.syncClient.syncAll()
                    Log.i(TAG, "job=${params.jobId} uploaded=${r.uploaded} skipped=${r.skipped} failed=${r.failed}")
                    if (r.ok) AutoSyncOutcome.SUCCESS else AutoSyncOutcome.FAILURE
                }.also {
                    if (it == AutoSyncOutcome.DISABLED) {
                        Log.d(TAG, "auto sync disabled: ${AutoSyncPolicy.disabledReason(cfg)}")
                    }
                }
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                Log.w(TAG, "auto sync crashed", error)
                AutoSyncOutcome.FAILURE
            }
            // A cancelled coroutine skips this block, because onStopJob has already answered the
            // scheduler or a newer start owns the map entry. The two-argument remove only deletes
            // the entry while it still points to this coroutine.
            if (coroutineContext.isActive) {
                coroutineContext[Job]?.let { running.remove(params.jobId, it) }
                val shouldRetry = AutoSyncRetryPolicy.shouldRetry(outcome)
                // A failed periodic job asks for an immediate one-off run instead of a backoff retry.
                if (params.jobId == AutoSyncScheduler.PERIODIC_JOB_ID && shouldRetry) {
                    AutoSyncScheduler.requestNow(this@AutoSyncJobService, "periodic_failure")
                    jobFinished(params, false)
                } else {
                    // Passing true asks the scheduler to reschedule the job with backoff.
                    jobFinished(params, shouldRetry)
                }
            }
        }
        running.put(params.jobId, job)?.cancel()
        // Returning true means the work goes on in the coroutine until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running.remove(params.jobId)?.cancel()
        val cfg = (application as? HksiApp)?.engine?.syncConfig
        // If the app is not an HksiApp, cfg is null and the stop falls through to the INTERRUPTED
        // rule, which asks for a retry.
        if (cfg != null && !AutoSyncPolicy.canRun(cfg)) return false
        return AutoSyncRetryPolicy.shouldRetry(AutoSyncOutcome.INTERRUPTED)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AutoSyncJobService"
    }
}
