/*
 * Shows one customer's name, notes, phone, email and primary location, plus counts of that
 * customer's locations, contacts and assets, and turns taps on four buttons into navigation. The
 * customer is looked up in the data store by uuid in restoreCustomer, from the fragment arguments
 * or from saved state. It is looked up again on resume and after a sync, and onDataChanged then
 * reloads the counts and rewrites the views. onDataChanged reads mRootView, so the layout must be
 * inflated in onCreateView before it runs. A listener set through setListener takes over
 * navigation; without one, the fragment starts the activities itself.
 */
package com.ixsatra.app.customers

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.ixsatra.app.R
import com.ixsatra.app.assets.AssetListActivity
import com.ixsatra.app.base.BaseFragment
import com.ixsatra.app.contacts.ContactListActivity
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.interfaces.IResultIterator
import com.ixsatra.app.data.models.Asset
import com.ixsatra.app.data.models.Contact
import com.ixsatra.app.data.models.Customer
import com.ixsatra.app.data.models.Location
import com.ixsatra.app.data.models.Model
import com.ixsatra.app.locations.LocationListActivity
import com.ixsatra.app.ui.CustomerDetailsActivity
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.StringUtils
import java.text.MessageFormat

class CustomerOverviewFragment : BaseFragment(), View.OnClickListener {
    private var customer: Customer? = null
    private lateinit var mRootView: View
    private var locationCount = 0
    private var contactCount = 0
    private var assetCount = 0
    private var listener: CustomerOverviewListener? = null

    /**
     * Each count is read from the iterator's count and the iterator is closed straight away, so no
     * result set stays open between refreshes; all three queries receive the current customer even
     * when it is null.
     */
    private fun loadCounts() {
        val faDataStores = FaDataStores.getInstance()
        val locationIterator: IResultIterator<Location> =
            faDataStores.locationStore.getLocationsForCustomer(customer)
        locationCount = locationIterator.count
        locationIterator.close()
        val contactIterator: IResultIterator<Contact> =
            faDataStores.contactStore.findByCustomer(customer)
        contactCount = contactIterator.count
        contactIterator.close()
        val assetIterator: IResultIterator<Asset> =
            faDataStores.assetStore.queryByCustomer(customer)
        assetCount = assetIterator.count
        assetIterator.close()
    }

    /**
     * A customer already held is fetched again by its uuid, so edits saved elsewhere show up. If
     * the store returns null, the cast clears customer. Saved state is read only when an arguments
     * bundle exists but has no "customer_uuid"; with null arguments, customer stays null.
     */
    private fun restoreCustomer(savedInstanceState: Bundle?) {
        val dataStores = FaDataStores.getInstance()
        if (customer != null) {
            customer = dataStores.customerStore.get(customer!!.uuid) as Customer?
        } else {
            val bundle = arguments
            if (bundle != null) {
                val uuid = bundle.getString("customer_uuid")
                if (uuid != null) {
                    customer = dataStores.customerStore.get(uuid) as Customer?
                } else if (savedInstanceState != null) {
                    val savedUuid = savedInstanceState.getString("customer_uuid")
                    if (savedUuid != null) {
                        customer = dataStores.customerStore.get(savedUuid) as Customer?
                    }
                }
            }
        }
    }

    /**
     * The counts are reloaded even when customer is null, but the views are only touched when a
     * customer was found.
     */
    override fun onDataChanged() {
        loadCounts()
        if (customer != null) {
            bindClickListeners()
            val tvName = mRootView.findViewById<TextView>(R.id.customer_overview_customer_name)!!
            tvName.text = customer!!.name
            val tvNotes = mRootView.findViewById<TextView>(R.id.customer_overview_customer_notes)!!
            tvNotes.text = StringUtils.orDash(customer!!.notes)
            val tvPhone = mRootView.findViewById<TextView>(R.id.customer_overview_customer_phone_number)!!
            tvPhone.text = StringUtils.orDash(customer!!.telno)
            val tvEmail = mRootView.findViewById<TextView>(R.id.customer_overview_customer_email)!!
            tvEmail.text = StringUtils.orDash(customer!!.email)
            val primaryLocation: Location? = customer!!.location
            val tvLocationName =
                mRootView.findViewById<TextView>(R.id.customer_overview_customer_primary_location_name)!!
            tvLocationName.text = StringUtils.orDash(primaryLocation?.name)
            // The address view is hidden when there is no primary location, so an address from an
            // earlier bind does not stay on screen.
            if (primaryLocation != null) {
                val primaryLoc = primaryLocation.getFormattedAddress("\n")
                val tvLocationAddress =
                    mRootView.findViewById<TextView>(R.id.address_description)!!
                tvLocationAddress.text = primaryLoc
                tvLocationAddress.visibility = View.VISIBLE
            } else {
                mRootView.findViewById<View>(R.id.address_description)!!
                    .visibility = View.GONE
            }
            // MessageFormat puts the count into the {0} placeholder of the resource pattern and
            // formats it as a number with locale grouping, so a pattern such as "All locations
            // ({0})" with locationCount 1234 gives "All locations (1,234)" in an English locale.
            val locationsCountText =
                MessageFormat.format(getString(R.string.customer_overview_view_all_locations_title),
                    locationCount)
            val tvLocationCount =
                mRootView.findViewById<TextView>(R.id.address_count_text)!!
            tvLocationCount.text = locationsCountText
            val contactCountText =
                MessageFormat.format(resources.getString(R.string.customer_overview_view_all_contacts_title),
                    contactCount)
            val tvContactCount =
                mRootView.findViewById<TextView>(R.id.contacts_count_text)!!
            tvContactCount.text = contactCountText
            val assetCountText =
                MessageFormat.format(resources.getString(R.string.customer_overview_view_all_assets_title),
                    assetCount)
            val tvAssetCount =
                mRootView.findViewById<TextView>(R.id.assets_count_text)!!
            tvAssetCount.text = assetCountText
        }
    }

    /**
     * A non-null listener makes onClick hand every button tap to it instead of starting
     * activities.
     */
    fun setListener(listener: CustomerOverviewListener?) {
        this.listener = listener
    }

    protected fun setUpViews() {
        // Here the click listeners and the first fill happen only if onCreate resolved a customer;
        // otherwise onDataChanged binds the listeners once a customer is found.
        if (customer != null) {
            bindClickListeners()
            onDataChanged()
        }
    }

    /**
     * setOnClickListener replaces any earlier handler, so calling this again on each refresh still
     * leaves one handler per button.
     */
    protected fun bindClickListeners() {
        mRootView.findViewById<View>(R.id.customer_overview_customer_button_view_details)!!
            .setOnClickListener(this)
        mRootView.findViewById<View>(R.id.customer_overview_customer_button_all_locations)!!
            .setOnClickListener(this)
        mRootView.findViewById<View>(R.id.customer_overview_customer_button_all_contacts)!!
            .setOnClickListener(this)
        mRootView.findViewById<View>(R.id.customer_overview_customer_button_all_assets)!!
            .setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // An attached listener takes over all navigation. Otherwise the fragment launches each
        // screen itself through activity.
        if (listener != null) {
            when (v.id) {
                R.id.customer_overview_customer_button_view_details -> listener!!.onDetailsClicked()
                R.id.customer_overview_customer_button_all_locations -> {
                    // Only the locations button checks the LIST permission, and it does so before
                    // handing off to the listener as well; contacts and assets go through without
                    // a check.
                    val isLocationsAccessible =
                        Entities.getInstance().hasPermission("Location",
                            Entities.Permissions.LIST,
                            true)
                    if (isLocationsAccessible) listener!!.onLocationsClicked() else Toast.makeText(context,
                        R.string.general_permission_denied_text,
                        Toast.LENGTH_SHORT).show()
                }
                R.id.customer_overview_customer_button_all_contacts -> listener!!.onContactsClicked()
                R.id.customer_overview_customer_button_all_assets -> listener!!.onAssetsClicked()
            }
        } else {
            // No listener attached: open the target screens directly
            var i: Intent? = null
            when (v.id) {
                R.id.customer_overview_customer_button_view_details -> {
                    i = Intent(context, CustomerDetailsActivity::class.java)
                    i.putExtra("customer", customer as Model?)
                    // The request is started on the hosting activity, so the result with request
                    // code 98 arrives in that activity's onActivityResult, not in this fragment.
                    activity?.startActivityForResult(i, 98)
                }
                R.id.customer_overview_customer_button_all_locations -> {
                    val accessible =
                        Entities.getInstance().hasPermission("Location",
                            Entities.Permissions.LIST,
                            true)
                    if (accessible) {
                        // The customer uuid goes along so the list can be narrowed to this
                        // customer; it is null when no customer was resolved.
                        i = Intent(context, LocationListActivity::class.java)
                        i.putExtra(LocationListActivity.EXTRA_CUSTOMER_UUID,
                            if (customer != null) customer!!.uuid else null as String?)
                        i.putExtra(ContactListActivity.EXTRA_DRAWER_ENABLED, false)
                        activity?.startActivityForResult(i, 92)
                    } else Toast.makeText(context,
                        R.string.general_permission_denied_text,
                        Toast.LENGTH_SHORT).show()
                }
                R.id.customer_overview_customer_button_all_contacts -> {
                    i = Intent(context, ContactListActivity::class.java)
                    i.putExtra(ContactListActivity.EXTRA_CUSTOMER_UUID,
                        if (customer != null) customer!!.uuid else null as String?)
                    i.putExtra(ContactListActivity.EXTRA_DRAWER_ENABLED, false)
                    // The contacts and assets screens are started without a request code, so they
                    // return no result here.
                    activity?.startActivity(i)
                }
                R.id.customer_overview_customer_button_all_assets -> {
                    i = Intent(context, AssetListActivity::class.java)
                    i.putExtra("customer_uuid",
                        if (customer != null) customer!!.uuid else null as String?)
                    i.putExtra("extra_drawer_enabled", false)
                    activity?.startActivity(i)
                }
            }
            // For example, a denied locations tap leaves i null, so only the toast shows and no
            // fade transition is applied.
            if (activity != null && i != null) activity!!.overridePendingTransition(R.anim.fade_in,
                R.anim.hold)
        }
    }

    /**
     * Resolving the customer here, before onCreateView, lets setUpViews find it on the first
     * layout pass.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoreCustomer(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // mRootView is lateinit, so calling onDataChanged before this assignment throws
        // UninitializedPropertyAccessException.
        mRootView = inflater.inflate(R.layout.fragment_customer_overview, container, false)
        setUpViews()
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        // Passing null means only the customer already held or the arguments are used; the list
        // and detail screens may have changed data while this one was paused.
        restoreCustomer(null)
        onDataChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the uuid is stored, and restoreCustomer reads it back under the same key.
        if (customer != null) outState.putString("customer_uuid", customer!!.uuid)
    }

    /**
     * After a sync, the customer and counts are read from the store again and the views are
     * refilled.
     */
    override fun onSyncSuccess() {
        restoreCustomer(null)
        onDataChanged()
    }

    /**
     * A host that implements this gets each button tap as its own callback; onLocationsClicked is
     * called only after the permission check passes.
     */
    interface CustomerOverviewListener {
        fun onLocationsClicked()
        fun onDetailsClicked()
        fun onAssetsClicked()
        fun onContactsClicked()
    }

    companion object
}
