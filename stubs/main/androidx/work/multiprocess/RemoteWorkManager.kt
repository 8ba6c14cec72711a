/*
 * Stand-in for androidx.work:work-multiprocess's RemoteWorkManager, which no registry serves.
 * Only the members the app calls; each hands on to the served WorkManager of this process
 * (the app runs in one process).
 */
package androidx.work.multiprocess

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

class RemoteWorkManager private constructor(private val workManager: WorkManager) {

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        periodicWork: PeriodicWorkRequest,
    ): Operation = workManager.enqueueUniquePeriodicWork(uniqueWorkName, existingPeriodicWorkPolicy, periodicWork)

    companion object {
        @JvmStatic
        fun getInstance(context: Context): RemoteWorkManager = RemoteWorkManager(WorkManager.getInstance(context))
    }
}
