/*
 * Lists locations from the location content provider, narrowed to the customer_ref in the host's
 * step data and to the search query, and records the chosen location's uuid. The fragment reuses
 * the customer step's layout but binds rows with a location layout that collapses each empty
 * address or coordinate field. A row click or radio check goes through selectLocation, which
 * stores the uuid, restarts the loader so radio states rebind, and reports the value and validity
 * to the host. isComplete and putLocationRef read that same field.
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
import com.ixsatra.app.data.db.LocationContentProvider;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.foundation.IStepperFragment;
import com.ixsatra.app.ui.foundation.IStepperFragmentListener;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetStepperLocationFragment extends SearchFragment implements IStepperFragment, LoaderManager.LoaderCallbacks<Cursor> {

    protected IStepperFragmentListener listener;
    RecyclerView recyclerView;
    /**
     * Null until a location is picked; it drives isComplete and is written as location_ref.
     */
    public String locationUuid;

    private LocationCustomerAdapter adapter;
    private View rootView;

    public static AssetStepperLocationFragment newInstance() {
        return new AssetStepperLocationFragment();
    }

    private void setupList() {
        adapter = new LocationCustomerAdapter(getContext(), null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.itemlist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The fresh adapter has no cursor, so loader id 0 is initialised for the first load.
        if (
                adapter.getCursor() == null || adapter.getCursor().getCount() == 0
        ) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        uri = LocationContentProvider.contentUri;
        // Reads the customer chosen earlier in the step data through the listener set in onAttach.
        // For example, customer_ref "c1" with a blank query gives the selection
        // {"customer_uuid":"c1"}, so only that customer's locations are listed.
        String customer_uuid = listener.getStepData().optString("customer_ref");
        // The provider takes its filter as a JSON selection string.
        JSONObject searchParams = new JSONObject();
        try {
            if (!StringUtils.isBlank(customer_uuid))
                searchParams.put("customer_uuid", customer_uuid);
            if (!StringUtils.isBlank(query))
                searchParams.put("search", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All filtering travels in the JSON selection string; the other query arguments are null.
        return new CursorLoader(getContext(), uri, null, searchParams.toString(), null, null);
    }

    @Override
    public boolean isComplete() {
        // Choosing a location is required: a null or empty uuid keeps the step incomplete.
        return locationUuid != null && locationUuid.length() > 0;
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
        // The fragment layout is shared with the customer step; it must still contain the itemlist
        // view that setupList looks up.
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
        // getLoaderManager needs an attached fragment, so changes arriving while detached are
        // dropped.
        if (isAdded())
            getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }

    public void putLocationRef(JSONObject asset) {
        try {
            // A null locationUuid makes put remove the key, so no location_ref appears until one
            // is picked.
            asset.put("location_ref", locationUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    /**
     * No repeat check here: the radio listener filters the repeat caused by binding, but a row
     * click on the selected row still restarts the loader and reports again.
     */
    public void selectLocation(String uuid) {
        locationUuid = uuid;
        onQueryChanged();
        listener.putValue("location",locationUuid);
        // Validity follows the uuid: any non-empty value enables the step.
        listener.onStepValidityChanged(locationUuid != null && locationUuid.length() > 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void setEditable(boolean isEditable) {

    }

    protected class LocationCustomerAdapter extends CursorRecyclerViewAdapter<LocationCustomerAdapter.ViewHolder> implements View.OnClickListener {

        public LocationCustomerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void bindViewHolder(ViewHolder holder, Cursor cursor) {
            Location location = new Location(cursor);

            holder.nameText.setText(location.getName());
            holder.streetNameText.setText(location.getStreetName());
            // Each field's visibility comes from the text just set, so an empty value collapses
            // its view. Both states are set on every bind because holders are recycled between
            // rows.
            holder.streetNameText.setVisibility(holder.streetNameText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            holder.localityText.setText(location.getLocality());
            holder.localityText.setVisibility(holder.localityText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            holder.postcodeText.setText(location.getPostcode());
            holder.postcodeText.setVisibility(holder.postcodeText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            holder.regionText.setText(location.getRegion());
            holder.regionText.setVisibility(holder.regionText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            holder.countryText.setText(location.getCountry());
            holder.countryText.setVisibility(holder.countryText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            // The coordinate labels follow their value's text, so the label and the number hide
            // together whenever the converted string is empty.
            holder.latText.setText(StringUtils.doubleToString(location.getLat()));
            holder.latText.setVisibility(holder.latText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            holder.latLabel.setVisibility(holder.latText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            holder.lngText.setText(StringUtils.doubleToString(location.getLng()));
            holder.lngText.setVisibility(holder.lngText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            holder.lngLabel.setVisibility(holder.lngText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

            holder.rowView.setTag(uuid);
            holder.selectedButton.setTag(uuid);
            // When no location is chosen, equals(null) is false and the button is unchecked; this
            // also clears recycled holders.
            holder.selectedButton.setChecked(uuid.equals(locationUuid));
        }

        @Override
        public LocationCustomerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_adapter_select_location_search, parent, false);
            // A tap anywhere on the row selects it through onClick.
            view.setOnClickListener(this);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.selected);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // bindViewHolder's setChecked(true) fires this listener for the selected row;
                    // comparing the tag with locationUuid stops that from calling selectLocation
                    // and restarting the loader on every rebind.
                    if (isChecked && !buttonView.getTag().equals(locationUuid)) {
                        selectLocation((String) buttonView.getTag());
                    }
                }
            });

            return new LocationCustomerAdapter.ViewHolder(view);
        }

        @Override
        public void onClick(View v) {
            selectLocation((String) v.getTag());
        }

        /**
         * Caches the row's view lookups, including the coordinate labels that are hidden together
         * with their values.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View rowView;
            public final TextView nameText, streetNameText, localityText, postcodeText, regionText, countryText, latText, lngText, latLabel, lngLabel;
            public final View divider;
            public final RadioButton selectedButton;

            public ViewHolder(View view) {
                super(view);
                rowView = view;
                nameText = (TextView) view.findViewById(R.id.name);
                streetNameText = (TextView) view.findViewById(R.id.streetname);
                localityText = (TextView) view.findViewById(R.id.locality);
                postcodeText = (TextView) view.findViewById(R.id.postcode);
                regionText = (TextView) view.findViewById(R.id.region);
                countryText = (TextView) view.findViewById(R.id.country);
                latText = (TextView) view.findViewById(R.id.lat);
                lngText = (TextView) view.findViewById(R.id.lng);
                latLabel = (TextView) view.findViewById(R.id.lat_label);
                lngLabel = (TextView) view.findViewById(R.id.lng_label);
                divider = view.findViewById(R.id.divider);
                selectedButton = (RadioButton) view.findViewById(R.id.selected);

            }
        }
    }
}
