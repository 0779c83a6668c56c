/*
 * Keeps the Android JobScheduler jobs for automatic sync in step with a SyncConfig. When
 * AutoSyncPolicy allows running, it makes sure a persisted 15-minute periodic job exists and
 * queues a one-off immediate job; otherwise it cancels both. initialize is for process start,
 * onConfigChanged for config updates, and requestNow for ad-hoc triggers. Both jobs run
 * AutoSyncJobService and need some network.
 */
package com.zenvino.race.server

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.zenvino.race.HksiApp
import com.zenvino.race.dataplane.models.SyncConfig

object AutoSyncScheduler {
    const val IMMEDIATE_JOB_ID = 4739841
    const val PERIODIC_JOB_ID = 4739842
    /**
     * 15 × 60,000 = 900,000 ms.
     */
    const val PERIOD_MS = 15 * 60_000L
    private const val TAG = "AutoSyncScheduler"
    const val INITIAL_BACKOFF_MS = 30_000L

    fun initialize(context: Context, config: SyncConfig) {
        val appContext = context.applicationContext
        reconcileJobs(appContext, config)
        if (!AutoSyncPolicy.canRun(config)) return
        // Queue the startup run only when no immediate job is pending, so an existing one is not
        // replaced. If the scheduler is unavailable, this still calls scheduleImmediate, which
        // logs a failure.
        if (scheduler(appContext)?.getPendingJob(IMMEDIATE_JOB_ID) == null) {
            // 啟動時先補跑一次，之後再由 15 分鐘週期維持。
            scheduleImmediate(appContext, "process_start")
        }
    }

    fun requestNow(context: Context, reason: String) {
        val appContext = context.applicationContext
        // If the context is not HksiApp or it has no engine, config is null and the job is
        // scheduled without a policy check.
        val config = (appContext as? HksiApp)?.engine?.syncConfig
        if (config != null && !AutoSyncPolicy.canRun(config)) {
            Log.d(TAG, "skipped immediate reason=$reason: ${AutoSyncPolicy.disabledReason(config)}")
            return
        }
        scheduleImmediate(appContext, reason)
    }

    fun onConfigChanged(context: Context, config: SyncConfig) {
        val appContext = context.applicationContext
        reconcileJobs(appContext, config)
        // requestNow checks the policy again, so a disabled config only logs the skip.
        requestNow(appContext, "sync_config_changed")
    }

    private fun reconcileJobs(context: Context, config: SyncConfig) {
        if (AutoSyncPolicy.canRun(config)) {
            schedulePeriodic(context)
            return
        }
        val jobScheduler = scheduler(context) ?: return
        jobScheduler.cancel(IMMEDIATE_JOB_ID)
        jobScheduler.cancel(PERIODIC_JOB_ID)
        Log.d(TAG, "cancelled automatic jobs: ${AutoSyncPolicy.disabledReason(config)}")
    }

    private fun schedulePeriodic(context: Context) {
        val jobScheduler = scheduler(context) ?: return
        // Returning here stops repeated calls from rescheduling, which would reset the period.
        if (jobScheduler.getPendingJob(PERIODIC_JOB_ID) != null) return
        val job = JobInfo.Builder(PERIODIC_JOB_ID, ComponentName(context, AutoSyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(PERIOD_MS)
            .build()
        logSchedule("periodic", jobScheduler.schedule(job))
    }

    private fun scheduleImmediate(context: Context, reason: String) {
        val job = JobInfo.Builder(IMMEDIATE_JOB_ID, ComponentName(context, AutoSyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setBackoffCriteria(INITIAL_BACKOFF_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        // A missing JobScheduler is logged as a failure.
        logSchedule("immediate reason=$reason", scheduler(context)?.schedule(job) ?: JobScheduler.RESULT_FAILURE)
    }

    private fun scheduler(context: Context): JobScheduler? =
        context.getSystemService(JobScheduler::class.java)

    private fun logSchedule(kind: String, result: Int) {
        if (result == JobScheduler.RESULT_SUCCESS) Log.d(TAG, "scheduled $kind") else Log.e(TAG, "failed to schedule $kind")
    }
}
