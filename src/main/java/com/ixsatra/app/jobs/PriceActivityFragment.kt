/*
 * Shows the price layout for one job. In onCreate it looks the job up in the job store using the
 * uuid in its arguments, then titles the host's action bar with the job id and a material
 * subtitle.
 */
package com.ixsatra.app.jobs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ixsatra.app.R
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Job

class PriceActivityFragment : Fragment() {

    companion object {
        /**
         * The same key is used by PriceActivity, which copies the intent extra into the arguments
         * under it.
         */
        private const val jobUuidKey = "job_uuid"

        fun getJobUuidKey(): String {
            return jobUuidKey
        }
    }

    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a uuid the job stays null and the action bar keeps its title. The casts below
        // require the host to be an AppCompatActivity.
        val jobUuid = arguments?.getString(jobUuidKey)
        if (jobUuid != null) {
            job = FaDataStores.getInstance().jobStore.get(jobUuid)
            (activity as AppCompatActivity).supportActionBar?.setTitle(job?.jobId)
            (activity as AppCompatActivity).supportActionBar?.setSubtitle(resources.getString(R.string.material))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_price, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private var viewCache: java.util.HashMap<*, *>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }
}
