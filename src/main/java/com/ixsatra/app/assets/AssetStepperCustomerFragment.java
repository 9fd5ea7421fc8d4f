/*
 * Lists customers from the customer content provider, filtered only by the search query, and
 * records the picked customer's uuid. The CursorLoader's selection is a JSON string, "{}" when the
 * query is blank. A row click or radio check goes through selectCustomer, which ignores repeats,
 * restarts the loader so radio states rebind, and reports to the host activity. isComplete and
 * putCustomerRef read the same customerUuid field, so unlike the contact step, this step stays
 * incomplete until a customer is chosen.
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
import com.ixsatra.app.data.db.CustomerContentProvider;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.foundation.IStepperFragment;
import com.ixsatra.app.ui.foundation.IStepperFragmentListener;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetStepperCustomerFragment extends SearchFragment implements IStepperFragment, LoaderManager.LoaderCallbacks<Cursor> {

    protected IStepperFragmentListener listener;
    RecyclerView recyclerView;
    /**
     * Null until a row is picked; it drives isComplete and is written out as customer_ref.
     */
    public String customerUuid;

    private AssetCustomerAdapter adapter;
    private View rootView;

    public static AssetStepperCustomerFragment newInstance() {
        return new AssetStepperCustomerFragment();
    }

    private void setupList() {
        adapter = new AssetCustomerAdapter(getContext(), null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.itemlist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The new adapter has no cursor yet, so this starts the initial load with loader id 0.
        if (adapter.getCursor() == null || adapter.getCursor().getCount() == 0)
            getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        uri = CustomerContentProvider.contentUri;
        // The provider takes its filter as a JSON selection string.
        JSONObject searchParams = new JSONObject();
        // Only a non-blank query adds a filter: query "acme" gives {"search":"acme"}, and a blank
        // one leaves "{}".
        if (!StringUtils.isBlank(query))
            try {
                searchParams.put("search", query);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return new CursorLoader(getContext(), uri, null, searchParams.toString(), null, null);
    }

    @Override
    public boolean isComplete() {
        // A null or empty uuid keeps the step incomplete.
        return customerUuid != null && customerUuid.length() > 0;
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
        rootView = inflater.inflate(R.layout.fragment_asset_add_customer, container, false);
        setHasOptionsMenu(true);
        setupList();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onQueryChanged() {
        if (isAdded())
            getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }

    public void putCustomerRef(JSONObject asset) {
        try {
            // With no customer chosen, put with a null value removes any existing customer_ref
            // instead of storing null.
            asset.put("customer_ref", customerUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    protected void selectCustomer(String uuid) {
        // The repeat check also stops the loop in which bindViewHolder checks the selected radio
        // button, which fires its listener and would otherwise restart the loader again.
        if(customerUuid != null && customerUuid.equals(uuid))
            return;

        customerUuid = uuid;
        // The restart only rebinds rows so the new selection's radio button shows as checked.
        onQueryChanged();
        // listener is set in onAttach, so selection must happen only while attached.
        listener.putValue("customer", customerUuid);
        listener.onStepValidityChanged(customerUuid != null && customerUuid.length() > 0);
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
            Customer customer = new Customer(cursor);
            holder.nameText.setText(customer.getName());
            holder.telnoText.setText(customer.getTelno());
            holder.emailText.setText(customer.getEmail());
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

            holder.rowView.setTag(uuid);
            holder.selectedButton.setTag(uuid);
            // Comparing in this order is null-safe: with no selection, equals(null) is false and
            // every button is unchecked. The explicit false also clears recycled holders.
            if (uuid.equals(customerUuid))
                holder.selectedButton.setChecked(true);
            else
                holder.selectedButton.setChecked(false);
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
                        // Repeats, including the check made during binding, are filtered inside
                        // selectCustomer.
                        selectCustomer((String) buttonView.getTag());
                    }
                }
            });

            return new ViewHolder(view);
        }

        @Override
        public void onClick(View v) {
            selectCustomer((String) v.getTag());
        }

        /**
         * Caches the row's view lookups so binding does not search the layout each time.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View rowView;
            public final TextView nameText, telnoText, emailText;
            public final View divider;
            public final RadioButton selectedButton;

            public ViewHolder(View view) {
                super(view);
                rowView = view;
                nameText = (TextView) view.findViewById(R.id.name);
                telnoText = (TextView) view.findViewById(R.id.telno);
                emailText = (TextView) view.findViewById(R.id.address);
                divider = view.findViewById(R.id.divider);
                selectedButton = (RadioButton) view.findViewById(R.id.selected);

            }
        }
    }
}
