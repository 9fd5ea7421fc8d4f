/*
 * Shows a job's costs by inflating a fixed layout. In onCreate it reads the job uuid from the
 * fragment arguments, looks the job up in FaDataStores' jobStore, and titles the host action bar
 * with the job's jobId and a costs subtitle. The host must be an AppCompatActivity, or the cast
 * fails.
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

/**
 * Fragment showing the costs of a job.
 */
class CostActivityFragment : Fragment() {

    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // Load up the job
        val jobId = args?.getString(jobUuidKey)
        // Without an id, job stays null and the action bar is left as it was.
        if (jobId != null) {
            job = FaDataStores.getInstance().jobStore[jobId]
            (activity as AppCompatActivity).supportActionBar?.setTitle(job?.jobId)
            (activity as AppCompatActivity).supportActionBar?.setSubtitle(resources.getString(R.string.job_costs))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cost_list, container, false)
    }


    private var viewCache: HashMap<*, *>? = null

    /**
     * Clears the view cache
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * argumentKey exposes the private key, so hosts such as CostActivity can read and write the
     * job id under the same string.
     */
    companion object {

        // Argument key for the job id
        val argumentKey: String
            get() = jobUuidKey

        private const val jobUuidKey = "job_uuid"
    }
}
