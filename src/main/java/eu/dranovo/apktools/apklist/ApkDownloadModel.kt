/*
 * Starts WorkManager jobs that copy an installed app's APK files and passes their progress to a UI
 * callback. startDownload flattens the PackageInfo through a Parcel into Base64 for the worker's
 * input. It then enqueues ApkDownloadWorker and observes the job's WorkInfo for as long as the
 * activity's lifecycle allows. workRequestIDs holds the IDs of unfinished jobs, so
 * registerOnResult can attach observers again, for example from a newly created activity while
 * this ViewModel lives on.
 */
package eu.dranovo.apktools.apklist

import android.content.pm.PackageInfo
import android.os.Parcel
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.util.UUID

import kotlin.io.encoding.Base64

class ApkDownloadModel: ViewModel() {

    private val TAG = "ApkDownloadModel"

    /**
     * An ID is removed once its job reaches SUCCEEDED, FAILED or CANCELLED, the three final
     * states.
     */
    private val workRequestIDs: MutableSet<UUID> = mutableSetOf()

    fun startDownload(activity: ComponentActivity,
                      destinationDir : String,
                      pi: PackageInfo, onResult: (workInfo: WorkInfo?) -> Unit){

        Log.d(TAG, "Starting download to $destinationDir | packageInfo=$pi")

        // ApkDownloadWorker.doWork reads these bytes back with PackageInfo.CREATOR, so both sides
        // rely on the same Parcel layout on the same device.
        val parcel = Parcel.obtain()
        pi.writeToParcel(parcel, 0)
        val bytes = parcel.marshall()

        Log.d(TAG, "Encoding into bytes: ${bytes.size}")

        val data = Data.Builder()
            .putString(ApkDownloadWorker.KEY_DESTINATION, destinationDir)
            .putString(ApkDownloadWorker.KEY_PACKAGE_INFO, Base64.encode(bytes))
            .build()

        // marshall has already returned its own byte array, which now sits in data, so the parcel
        // can be recycled here.
        parcel.recycle()

        // Add WorkRequest to save the APK to the filesystem
        val saveRequest = OneTimeWorkRequest.Builder(ApkDownloadWorker::class.java)
            .setInputData(data)
            .build()

        // Start the work
        workRequestIDs.add(saveRequest.id)
        WorkManager.getInstance(activity).enqueue(saveRequest)

        Log.e("xxxtst", "\n\n added count after=${workRequestIDs.size}\n\n")

        registerObserver(activity, saveRequest.id) {
            onResult(it)

            Log.e("xxxtst", "\n\n removing righ away: ${it?.state}\n\n")
            if (it?.state == WorkInfo.State.SUCCEEDED || it?.state == WorkInfo.State.FAILED ||
                    it?.state == WorkInfo.State.CANCELLED){
                workRequestIDs.remove(saveRequest.id)
            }

        }
    }

    private fun registerObserver(
        activity: ComponentActivity,
        workId: UUID,
        onResult: (workInfo: WorkInfo?) -> Unit
    ){
        // LiveData delivers the current WorkInfo to a new observer when the activity is active, so
        // an observer attached late still sees a finished state. Delivery stops once the activity
        // is destroyed.
        WorkManager.getInstance(activity).getWorkInfoByIdLiveData(workId)
            .observe(activity) { workInfo ->
                onResult(workInfo)
            }
    }

    fun registerOnResult(
        activity: ComponentActivity,
        onResult: (workInfo: WorkInfo?) -> Unit
    ){
        Log.e("xxxtst", "\n\nnumber of observer=${workRequestIDs.size}")
        for (id in workRequestIDs) {
            Log.e("xxxtst", "\n\nregistering observers\n\n")
            registerObserver(activity, id) {
                onResult(it)

                if (it?.state == WorkInfo.State.SUCCEEDED || it?.state == WorkInfo.State.FAILED ||
                    it?.state == WorkInfo.State.CANCELLED){
                    workRequestIDs.remove(id)
                }

            }
        }
    }
}
