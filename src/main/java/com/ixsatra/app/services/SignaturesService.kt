/*
 * Fetches a job's pre-signature or signature image on a worker thread and stores it on the job as
 * Base64. onHandleIntent resolves the job by uuid, first from the shared job store and then from a
 * store made by JobStoreFactory, and hands it to downloadSignature. That method picks the URL and
 * the stored data by signature type, downloads through a Retrofit call, saves the encoded image
 * and reports the outcome as a SyncMessage posted on the default EventBus.
 */
package com.ixsatra.app.services

import android.app.IntentService
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.TrafficStats
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.ixsatra.app.FAConstants
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Job
import com.ixsatra.app.data.stores.JobStoreFactory
import com.ixsatra.app.utils.ImageUtils
import com.ixsatra.app.utils.ModelUtils
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.utils.SystemUtils
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * All IO to do with loading and retrieving job signatures done in an IntentService
 */
class SignaturesService : IntentService(LTAG) {

    override fun onHandleIntent(intent: Intent?) {
        val jobUuid = intent?.getStringExtra("jobUuid")
        // A missing extra or a null intent gives -1, which matches neither type, so nothing is
        // downloaded or posted unless the offline check fails first.
        val signatureType = intent?.getIntExtra("signatureType", -1) ?: -1

        // Tag the network traffic of this thread if it has no tag yet
        if (TrafficStats.getThreadStatsTag() == -1) {
            TrafficStats.setThreadStatsTag(1000)
        }

        if (jobUuid != null) {
            var job: Job? = FaDataStores.getInstance().jobStore.get(jobUuid) as Job?
            if (job == null) {
                job = JobStoreFactory.createJobStore(true)[jobUuid] as Job?
            }
            if (job != null) {
                downloadSignature(job, signatureType)
            }
        }
    }

    private fun downloadSignature(job: Job, signatureType: Int) {
        // The offline check runs before the type is looked at, so an error is posted even for an
        // unknown type.
        if (!SystemUtils.isNetworkConnected()) {
            postSignatureError(job.uuid, signatureType)
            return
        }

        val url = when (signatureType) {
            0 -> job.preSignatureUrl
            1 -> job.signatureUrl
            else -> null
        }

        val signatureData = when (signatureType) {
            0 -> job.preSignatureBase64
            1 -> job.signatureBase64
            else -> null
        }

        // Downloads only when no image is stored yet and a URL exists; otherwise no event is
        // posted at all.
        if (StringUtils.isBlank(signatureData) && !StringUtils.isBlank(url)) {
            Log.d(LTAG, "Perform download")
            // Download the image
            val uri = Uri.parse(url)
            val baseUrl = uri.scheme + "://" + uri.host

            val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .build()

            val downloadService = retrofit.create(ImageDownloader::class.java)
            val call = downloadService.downloadImage(url!!)

            try {
                // execute runs the request synchronously, which fits here because onHandleIntent
                // runs off the main thread.
                val response = call.execute()

                if (response.isSuccessful) {
                    val body = response.body()
                    val inputStream = body?.byteStream()

                    val bitmap = body.use { BitmapFactory.decodeStream(inputStream) }
                    val imgBase64 = ImageUtils.encodeBitmapToBase64(bitmap)

                    // A dirty job is saved through the factory-made store, a clean one through the
                    // shared store.
                    val jobStore = if (job.isDirty) {
                        JobStoreFactory.createJobStore(true)
                    } else {
                        FaDataStores.getInstance().jobStore
                    }

                    // The image is written onto the instance returned here rather than onto the
                    // passed job, and that instance is what gets saved.
                    val found = ModelUtils.reloadModel(job) as Job

                    when (signatureType) {
                        0 -> found.preSignatureBase64 = imgBase64
                        1 -> found.setSignatureBase64(imgBase64)
                    }

                    jobStore.saveWithFlag(found, false)

                    postSignatureSuccess(job.uuid, signatureType)
                } else {
                    postSignatureError(job.uuid, signatureType)
                }
            } catch (ex: Exception) {
                // Any failure in the request, decoding, encoding or saving ends as an error event.
                ex.printStackTrace()
                postSignatureError(job.uuid, signatureType)
            }
        }
    }

    private fun postSignatureError(jobUuid: String, signatureType: Int) {
        val payload = Bundle()
        payload.putString("jobUuid", jobUuid)
        payload.putInt("signatureType", signatureType)

        val message = SyncService.SyncMessage(FAConstants.SYNC_EVENT.SIGNATURE_ERROR, payload)

        EventBus.getDefault().post(message)
    }

    private fun postSignatureSuccess(jobUuid: String, signatureType: Int) {
        val payload = Bundle()
        payload.putString("jobUuid", jobUuid)
        payload.putInt("signatureType", signatureType)

        val message = SyncService.SyncMessage(FAConstants.SYNC_EVENT.SIGNATURE_SUCCESS, payload)

        EventBus.getDefault().post(message)
    }

    interface ImageDownloader {
        @GET
        fun downloadImage(@Url url: String): Call<ResponseBody>
    }

    companion object {
        private const val LTAG = "SignaturesService"
    }
}
