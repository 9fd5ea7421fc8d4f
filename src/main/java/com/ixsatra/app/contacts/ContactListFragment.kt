/*
 * Lists contacts from the contact content provider, optionally filtered by a customer uuid passed
 * in the fragment arguments. Each row shows the contact's name, phone and email, with a dial
 * button. A row tap updates the fragment's selectedUuid and forwards the pick to the host activity
 * when it implements ModelListFragmentListener. The menu action opens the new-contact screen for
 * the filtered customer and reloads the list when that screen returns. LIST permission decides
 * whether data is shown, and CREATE permission decides whether a contact can be added.
 */
package com.ixsatra.app.contacts

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.base.ModelListFragment
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.data.db.ContactContentProvider
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Contact
import com.ixsatra.app.listeners.ModelListFragmentListener
import com.ixsatra.app.ui.ContactNewActivity
import com.ixsatra.app.ui.dialogs.AlertDialogFragment
import com.ixsatra.app.utils.ActivityHelper
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.StringUtils
import org.json.JSONObject

/**
 * A ContactListFragment is a fragment containing a list of contacts.
 */
class ContactListFragment : ModelListFragment() {

    /**
     * Set by createAdapter; selectContact notifies the host only once this is non-null.
     */
    private var contactAdapter: ContactRecyclerViewCursorAdapter? = null

    /**
     * The loader id; it must not clash with other loaders in the host.
     */
    private var contactLoaderId: Int = 2

    override fun getCountPluralRes(): Int = R.plurals.contacts_count

    override val loaderId: Int
        get() = contactLoaderId

    /**
     * @return the content uri for this list.
     */
    override fun getContentUri(): Uri {
            return ContactContentProvider.contentUri
        }

    /**
     * add params to the query.
     *
     * @param selectionParams the map of params, as a JSONObject object.
     */
    override fun addQueryParams(selectionParams: JSONObject?) {
        // With a customer argument "c1" the params gain
        // {"customer_uuid":"c1","addNoContact":false}; without one only "addNoContact":false is
        // added; a null object is left alone.
        if (selectionParams == null) return
        val arguments = arguments
        var customerUuid: String? = null
        if (arguments != null)
            customerUuid = arguments.getString(ARG_CUSTOMER_UUID)
        if (customerUuid != null)
            selectionParams.put("customer_uuid", customerUuid)
        selectionParams.put("addNoContact", false)
    }

    override fun getEmptyTextRes(): Int = R.string.no_contacts

    override val iconResId: Int
        get() = iconRes

    override fun getMenuTitle(): String {
        return resources.getString(R.string.actionbar_label_new_contact)
    }

    /**
     * @return the adapter for this list.
     */
    override fun createAdapter(): CursorRecyclerViewAdapter<*> {
        // Falls back to the application context when the fragment is not attached, so an adapter
        // can still be built.
        val context = context ?: FAApplication.getAppContext()
        // Starts with no cursor; the reference is kept so selectContact can tell whether the list
        // has been set up.
        return ContactRecyclerViewCursorAdapter(context, null as Cursor?).also { contactAdapter = it }
    }

    override val isSearchVisible: Boolean
        get() {
        return true
    }

    override val isSyncVisible: Boolean
        get() {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Only the fragment's own action item is handled here; every other item goes to super.
        if (id != R.id.menu_action_item) {
            return super.onOptionsItemSelected(item)
        }

        // With CREATE permission, the new-contact screen opens only when a customer argument
        // exists and resolves in the store; otherwise nothing opens, but the item is still
        // consumed.
        if (Entities.getInstance().hasPermission("Contact", Entities.Permissions.CREATE, true)) {
            val arguments = arguments
            var customerUuid: String? = null
            if (arguments != null)
                customerUuid = arguments.getString(ARG_CUSTOMER_UUID)
            if (customerUuid != null) {
                val customer = FaDataStores.getInstance().customerStore.get(customerUuid)
                if (customer != null) {
                    val intent = Intent(context, ContactNewActivity::class.java)
                    intent.putExtra("customer", customer)
                    // Request code 100 is matched in onActivityResult, which reloads the list
                    // whatever the result code.
                    startActivityForResult(intent, 100)
                    return true
                }
            }
        } else {
            val fm = fragmentManager
            if (fm != null)
                // Without CREATE permission, the alert shown uses the no-view-permission message.
                AlertDialogFragment.newInstance(R.string.alert_dialog_no_view_permission)
                        .show(fm, "Alert")
            return true
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            100 -> restartLoader(searchQuery)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun hasData(): Boolean {
        // Contacts are loaded only when the user holds Contact LIST permission.
        return Entities.getInstance().hasPermission("Contact", Entities.Permissions.LIST, true)
    }

    /**
     * select a contact
     *
     * @param selectedUuid the uuid of the contact
     */
    fun selectContact(selectedUuid: String?, quiet: Boolean = false) {
        // The uuid is stored even when the host is not told, so the highlight rule in
        // bindViewHolder follows it.
        this.selectedUuid = selectedUuid
        val activity = activity
        if (activity is ModelListFragmentListener) {
            if (contactAdapter != null && selectedUuid != null)
                activity.onModelSelected("contact", selectedUuid)
        }
    }

    override val isSearchEnabled: Boolean
        get() {
        return false
    }

    override fun shouldShowActionItem(): Boolean {
        return true
    }


    private val iconRes: Int
        get() = R.drawable.contacts

    inner class ContactRecyclerViewCursorAdapter(context: Context, cursor: Cursor?) : CursorRecyclerViewAdapter<ContactRecyclerViewCursorAdapter.ContactViewHolder>(context, cursor) {
        /**
         * Adapter position of the highlighted row, starting at 0; a click re-binds this row so its
         * highlight can be cleared.
         */
        var selectedPosition: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): ContactViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(R.layout.card_list_item, parent, false)

            val vh = ContactViewHolder(v)
            // The card layout's detail line and action button are shown for contacts.
            vh.detailView.visibility = View.VISIBLE
            vh.actionButton.visibility = View.VISIBLE

            return vh
        }

        override fun bindViewHolder(holder: ContactViewHolder?, cursor: Cursor) {
            if (holder !is ContactViewHolder)
                return

            val contact = Contact(cursor)

            holder.contact = contact
            holder.contactUuid = contact.uuid
            holder.titleView.text = contact.fullName
            holder.subtitleView.text = getString(R.string.contact_telno) + " " + StringUtils.orDash(contact.telno)
            holder.detailView.text = getString(R.string.contact_email) + " " + StringUtils.orDash(contact.email)

            // Example: with row 3 highlighted, a tap on row 5 re-binds row 3, sets
            // selectedPosition to 5, updates selectedUuid, then re-binds row 5; on re-binding, row
            // 3 no longer matches selectedUuid and loses its highlight.
            holder.itemView.setOnClickListener {
                notifyItemChanged(selectedPosition)
                selectedPosition = holder.adapterPosition
                onContactSelected(holder.contact)
                selectContact(holder.contact?.uuid)
                notifyItemChanged(selectedPosition)
            }

            // Dialing is enabled only for a non-null, non-empty phone number.
            holder.actionButton.isEnabled = contact.telno != null && contact.telno.length > 0
            holder.actionButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val tel = contact.telno
                    ActivityHelper.dialNumber(this@ContactListFragment.context, tel)
                }
            })

            // The highlight appears only in two-pane mode, where a details pane shows the selected
            // contact next to the list.
            if (isTwoPane)
                holder.itemView.isSelected = holder.contactUuid == selectedUuid;
            else
                holder.itemView.isSelected = false;

            // A bound row that matches the selection records its position, so the next tap knows
            // which row to clear.
            if (holder.itemView.isSelected)
                selectedPosition = holder.adapterPosition

        }

        fun onContactSelected(contact: Contact?) {

        }

        /**
         * Looks up the card's views once, when the holder is created.
         */
        inner class ContactViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val titleView: TextView
            val subtitleView: TextView
            val detailView: TextView
            val actionButton: ImageButton

            var contact: Contact? = null

            var contactUuid: String? = null
            init {
                // Each lookup uses !!, so a layout without these ids throws as the holder is
                // created.
                titleView = itemView.findViewById<TextView>(R.id.title)!!
                subtitleView = itemView.findViewById<TextView>(R.id.text)!!
                detailView = itemView.findViewById<TextView>(R.id.text2)!!
                actionButton = itemView.findViewById<ImageButton>(R.id.action_button)!!
            }
        }
    }


    companion object {

        /**
         * The argument key written by ContactListActivity and read by addQueryParams and
         * onOptionsItemSelected.
         */
        const val ARG_CUSTOMER_UUID = "customer_uuid"
    }

}
