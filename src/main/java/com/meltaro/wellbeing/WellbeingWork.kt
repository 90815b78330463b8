/*
 * Schedules a background sync through WorkManager, both as a one-off request and as a repeating
 * one, each only while a network connection is up. Both use the same worker, which syncs settings,
 * uploads today's summary and then checks for updates. Only a failed upload makes the worker ask
 * for a retry; a failed update check is logged and the run still counts as a success.
 */
package com.meltaro.wellbeing

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Queues summary uploads and update checks.
 */
object WellbeingWork {
  /**
   * Unique work names, so each kind has at most one request queued under it.
   */
  private const val NOW = "wellbeing-sync-now"
  private const val PERIODIC = "wellbeing-sync-periodic"

  /** Replaces any pending attempt with a new one. */
  fun enqueueNow(context: Context) {
    // REPLACE cancels a still-pending request, so repeated calls run just the newest one.
    WorkManager.getInstance(context)
        .enqueueUniqueWork(
            NOW,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(SyncWorker::class.java).setConstraints(connected()).build())
  }

  /** Runs the sync every 15 minutes while connected, keeping already scheduled work. */
  fun schedulePeriodic(context: Context) {
    // KEEP leaves an existing schedule untouched, so calling this on every start does not restart
    // the 15-minute period.
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(connected())
                .build())
  }

  private fun connected() =
      Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

  class SyncWorker(
      context: Context,
      params: WorkerParameters,
  ) : Worker(context, params) {
    override fun doWork(): Result {
      val context = applicationContext
      // Runs before the upload and outside both try blocks below.
      WellbeingSettings.sync(context)
      val shouldRetry = try {
        WellbeingSync.uploadToday(context)
        false
      } catch (error: Exception) {
        Log.w(TAG, "Daily summary sync failed, will retry", error)
        true
      }
      // Runs whether or not the upload failed, and its own failure never changes the result.
      try {
        UpdateChecker.check(context)
      } catch (error: Exception) {
        Log.w(TAG, "Update check failed", error)
      }
      return if (shouldRetry) Result.retry() else Result.success()
    }

    private companion object {
      const val TAG = "WellbeingSyncWorker"
    }
  }
}
