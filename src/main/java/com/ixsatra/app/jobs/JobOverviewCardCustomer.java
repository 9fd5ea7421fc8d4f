/*
 * Renders the job overview card that describes the customer and location of the job held in the
 * shared Selected.selectedJob field. The constructor inflates the card layout into this view,
 * wires the inherited click listener and then binds data, so the card shows content as soon as it
 * is created. bindData reads the selection again on every call and looks up each child view by id.
 * It skips any view the layout lacks, so calling it again after the selection changes refreshes
 * the card.
 */
package com.ixsatra.app.jobs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.utils.UIUtils;
import com.google.android.gms.maps.model.LatLng;

public final class JobOverviewCardCustomer extends JobOverviewCardBase {
    public JobOverviewCardCustomer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public JobOverviewCardBase.CardId getCardId() {
        return JobOverviewCardBase.CardId.CARD_CUSTOMER;
    }

    public void initView(Context context) {
        // The inflated layout is stored with setCardView before any lookup, since every later
        // getCardView call depends on it.
        setCardView(RelativeLayout.inflate(context, R.layout.job_overview_card_customer, this));
        final View viewCardView = getCardView();
        // Only the inner card_layout group receives the click listener; if that id is missing, the
        // card has no tap handling.
        final ViewGroup viewToTapView = viewCardView != null ? (ViewGroup) viewCardView.findViewById(R.id.card_layout) : null;
        if (viewToTapView != null) {
            viewToTapView.setOnClickListener(getOnClickListener());
        }
        bindData();
    }

    public void bindData() {
        // Job, location and customer may each be null. Each later step tests the value it needs
        // instead of returning early, so a missing job still resets every field to its fallback.
        Location location = null;
        if (Selected.selectedJob != null) {
            location = Selected.selectedJob.getLocation();
        }
        Customer customer = location != null ? location.getCustomer() : null;
        final View viewCardView = getCardView();
        TextView viewCustomerName = viewCardView != null ? (TextView) viewCardView.findViewById(R.id.customer_name) : null;
        if (viewCustomerName != null) {
            // Falls back to the customer_no_name string when there is no customer or the customer
            // has no name.
            String nameValue = customer != null && customer.getName() != null ? customer.getName() : getContext().getString(R.string.customer_no_name);
            viewCustomerName.setText(nameValue);
        }
        View viewCardView2 = getCardView();
        TextView viewLocationName = viewCardView2 != null ? (TextView) viewCardView2.findViewById(R.id.location_name) : null;
        if (viewLocationName != null) {
            // A null location writes null text; hideIfEmpty runs after setText so it acts on the
            // value just set.
            viewLocationName.setText(location != null ? location.getName() : null);
            UIUtils.Companion.hideIfEmpty(viewLocationName);
        }
        final View viewCardView3 = getCardView();
        TextView viewLocationAddress = viewCardView3 != null ? (TextView) viewCardView3.findViewById(R.id.location_address) : null;
        if (viewLocationAddress != null) {
            // The customer_no_address fallback applies when there is no location or its address,
            // formatted with a comma separator, is null.
            String addressValue = location != null && location.getFormattedAddress(", ") != null ? location.getFormattedAddress(", ") : getContext().getString(R.string.customer_no_address);
            viewLocationAddress.setText(addressValue);
            UIUtils.Companion.hideIfEmpty(viewLocationAddress);
        }
        final View viewCardView4 = getCardView();
        final ViewGroup viewCoordinatesGroup = viewCardView4 != null ? (ViewGroup) viewCardView4.findViewById(R.id.coordinates_group) : null;
        if (viewCoordinatesGroup != null) {
            final LatLng coordinatesObject = location != null ? location.getLatLng() : null;
            String precisionStr;
            // Coordinates show only when a location exists, isLatLngZero is false and getLatLng is
            // non-null. For example, a location whose isLatLngZero returns true hides the whole
            // group even though its LatLng object exists.
            if (location != null && !location.isLatLngZero() && coordinatesObject != null) {
                viewCoordinatesGroup.setVisibility(View.VISIBLE);
                // Latitude and longitude use the same format resource, and each value is passed as
                // its only argument.
                precisionStr = getContext().getString(R.string.gps_precision_format);
                final View viewCardView5 = getCardView();
                TextView labelLatitude = viewCardView5 != null ? (TextView) viewCardView5.findViewById(R.id.label_latitude) : null;
                if (labelLatitude != null) {
                    final Object[] value = {coordinatesObject.latitude};
                    labelLatitude.setText(String.format(precisionStr, value));
                }
                final View viewCardView6 = getCardView();
                TextView labelLongitude = viewCardView6 != null ? (TextView) viewCardView6.findViewById(R.id.label_longitude) : null;
                if (labelLongitude != null) {
                    final Object[] value = {coordinatesObject.longitude};
                    labelLongitude.setText(String.format(precisionStr, value));
                }
            } else {
                viewCoordinatesGroup.setVisibility(View.GONE);
            }
        }
        final View viewCardView7 = getCardView();
        TextView labelOnHold = viewCardView7 != null ? (TextView) viewCardView7.findViewById(R.id.label_on_hold) : null;
        final TextView onHoldView = labelOnHold;
        if (onHoldView != null) {
            // The on-hold badge is visible only for a non-null customer whose isOnHold is true;
            // otherwise it is GONE and takes no layout space.
            boolean holdValue = customer != null && customer.isOnHold();
            onHoldView.setVisibility(holdValue ? View.VISIBLE : View.GONE);
        }
    }
}
