/*
 * Lists contacts from the contact content provider in a searchable list and lets the user pick one
 * as the asset's contact. Each loader run builds its selection as a JSON string from the
 * customer_ref in the host's step data plus the current search query, so a restart picks up
 * changes to either. A row click or radio check goes through selectContact, which stores the uuid,
 * restarts the loader so rows rebind with the new check state, and reports the value and step
 * validity to the host activity. contactUuid starts as the "nocontact" sentinel, which
 * putContactRef skips.
 */
package com.ixsatra.app.assets;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.base.SearchFragment;
import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter;
import com.ixsatra.app.data.db.ContactContentProvider;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.ui.foundation.IStepperFragment;
import com.ixsatra.app.ui.foundation.IStepperFragmentListener;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetStepperContactFragment extends SearchFragment implements IStepperFragment, LoaderManager.LoaderCallbacks<Cursor> {

    protected IStepperFragmentListener listener;
    RecyclerView recyclerView;
    /**
     * Current selection; "nocontact" means no choice and is also the uuid of the special row that
     * bindViewHolder shows name-only.
     */
    public String contactUuid;
    private AssetCustomerAdapter adapter;
    private View rootView;

    public static AssetStepperContactFragment newInstance() {
        return new AssetStepperContactFragment();
    }

    /**
     * The adapter starts with no cursor, so the loader with id 0 is initialised here;
     * onLoadFinished later swaps its result into the adapter.
     */
    private void setupList() {
        adapter = new AssetCustomerAdapter(getContext(), null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.itemlist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        if (
                adapter.getCursor() == null || adapter.getCursor().getCount() == 0
        ) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        uri = ContactContentProvider.contentUri;
        // The provider takes its filter as a JSON selection string.
        JSONObject searchParams = new JSONObject();
        try {
            // Narrows contacts to the customer chosen in the step data. For example, customer_ref
            // "c1" with query "smith" gives the selection {"customer_uuid":"c1","search":"smith"};
            // with neither present, the selection is "{}".
            String customer_uuid = listener.getStepData().optString("customer_ref");
            if (!StringUtils.isBlank(customer_uuid))
                searchParams.put("customer_uuid", customer_uuid);
            if (!StringUtils.isBlank(query))
                searchParams.put("search", query);
        } catch (JSONException e) {

        }
        // The selection string carries the whole filter; projection, selection arguments and sort
        // order are left null for the provider to decide.
        return new CursorLoader(getContext(), uri, null, searchParams.toString(), null, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (IStepperFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement IStepperFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_asset_add_contact, container, false);
        // Default before arguments are read; a "contactUuid" argument, when present, preselects
        // that contact.
        contactUuid = "nocontact";
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (null != args)
            contactUuid = args.getString("contactUuid", "nocontact");

        // Must follow the inflate above, because setupList looks up the list inside rootView.
        setupList();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on each resume rebuilds the selection, so a customer changed in an earlier
        // step is applied when the user returns here.
        onQueryChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onQueryChanged() {
        // getLoaderManager needs the fragment attached, and query changes or selections can arrive
        // when it is not.
        if (isAdded())
            getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * The sentinel is skipped, so the asset JSON gets no contact_ref when nothing was picked or
     * the "nocontact" row was chosen.
     */
    public void putContactRef(JSONObject asset) {
        if (contactUuid.equals("nocontact"))
            return;
        try {
            asset.put("contact_ref", contactUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    /**
     * The loader is restarted only to rebind rows so that one radio button shows as checked.
     * Validity is true for any non-empty uuid, including "nocontact".
     */
    public void selectContact(String uuid) {
        contactUuid = uuid;
        onQueryChanged();
        if (listener != null) {
            listener.putValue("contact", contactUuid);
            listener.onStepValidityChanged(contactUuid != null && contactUuid.length() > 0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean isComplete() {
        // Picking a contact is optional, so the step is always complete.
        return true;
    }

    @Override
    public void setEditable(boolean isEditable) {

    }

    protected class AssetCustomerAdapter extends CursorRecyclerViewAdapter<AssetCustomerAdapter.ViewHolder> implements View.OnClickListener {

        public AssetCustomerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void bindViewHolder(ViewHolder holder, Cursor cursor) {
            Contact contact = new Contact(cursor);

            holder.nameText.setText(contact.getFullName());
            holder.telnoText.setText(contact.getTelno());
            holder.emailText.setText(contact.getEmail());
            String contact_uuid = cursor.getString(cursor.getColumnIndex("uuid"));

            // the "nocontact" row shows only its name
            if(contact_uuid.equals("nocontact")){
                holder.telnoText.setVisibility(View.GONE);
                holder.emailText.setVisibility(View.GONE);
                holder.telnoLabel.setVisibility(View.GONE);
                holder.emailLabel.setVisibility(View.GONE);
            }
            else{
                holder.telnoText.setVisibility(View.VISIBLE);
                holder.emailText.setVisibility(View.VISIBLE);
                holder.telnoLabel.setVisibility(View.VISIBLE);
                holder.emailLabel.setVisibility(View.VISIBLE);
            }
            // Both views carry the row's uuid, which the click and check listeners read back.
            holder.rowView.setTag(contact_uuid);
            holder.selectedButton.setTag(contact_uuid);
            // Unchecking explicitly matters for recycled holders that were last bound to the
            // selected row.
            if(contactUuid!= null && contactUuid.equals(contact_uuid)){
                holder.selectedButton.setChecked(true);
            }else{
                holder.selectedButton.setChecked(false);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_adapter_select_customer_search, parent, false);
            // A tap anywhere on the row selects it through onClick.
            view.setOnClickListener(this);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.selected);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        String uuid = (String) buttonView.getTag();
                        // setChecked(true) in bindViewHolder fires this listener for the selected
                        // row; without the comparison, every rebind would call selectContact again
                        // and restart the loader.
                        if (uuid != null && !uuid.equals(contactUuid)) {
                            selectContact((String) buttonView.getTag());
                        }
                    }
                }
            });

            return new ViewHolder(view);
        }

        @Override
        public void onClick(View v) {
            // A row click has no repeat check, so tapping the selected row restarts the loader and
            // reports the same value again.
            selectContact((String) v.getTag());
        }

        /**
         * Caches the row's view lookups; the labels are held so the "nocontact" row can hide them
         * together with their values.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View rowView;
            public final TextView nameText, telnoText, emailText, telnoLabel, emailLabel;
            public final View divider;
            public final RadioButton selectedButton;

            public ViewHolder(View view) {
                super(view);
                rowView = view;
                nameText = (TextView) view.findViewById(R.id.name);
                telnoText = (TextView) view.findViewById(R.id.telno);
                emailText = (TextView) view.findViewById(R.id.address);
                telnoLabel = (TextView) view.findViewById(R.id.telno_label);
                emailLabel = (TextView) view.findViewById(R.id.address_label);
                divider = view.findViewById(R.id.divider);
                selectedButton = (RadioButton) view.findViewById(R.id.selected);

            }
        }
    }

    @Override
    protected boolean isSearchEnabled() {
        // Enables the search input supplied by SearchFragment; its query text feeds
        // onCreateLoader.
        return true;
    }

}
