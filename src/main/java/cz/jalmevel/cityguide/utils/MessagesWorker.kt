/*
 * A WorkManager worker that runs a silent import only when more than 24 hours have passed since
 * CityguidePrefs' last planned update. It returns success whether or not the import ran.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository

import java.util.Date
import java.util.concurrent.TimeUnit

import timber.log.Timber

class MessagesWorker(appContext: Context, workerParams: WorkerParameters):
	Worker(appContext, workerParams) {

	override fun doWork(): Result {
		if (Date().time - CityguidePrefs.getLastPlannedUpdate() > TimeUnit.HOURS.toMillis(24)) {
			Timber.i("Silent update started")
			val repo = CityguidePreparatorRepository()
			repo.importSilently()
		} else {
			Timber.i("Silent update skiped")
		}
		return Result.success()
	}
}
