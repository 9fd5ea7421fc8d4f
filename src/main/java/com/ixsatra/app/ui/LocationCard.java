package com.ixsatra.app.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.utils.UIUtils;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Card showing one location. The navigate button is handled here; the history and action buttons
 * and area edits go to the listener.
 */
public class LocationCard extends RelativeLayout implements View.OnClickListener {
    private Location location;
    private View rootView;
    private LocationCardListener listener;

    public interface LocationCardListener {
        void onHistoryClick(View card);

        void onActionClick(View card);

        void onAreaChanged(String area);
    }

    public enum ActionButtonType {
        Move,
        Edit
    }

    public LocationCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    protected void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing is wired and rootView stays null.
        if (inflater == null) {
            return;
        }
        // Inflating with this card as root attaches the layout to the card, so rootView is the
        // card itself.
        rootView = inflater.inflate(R.layout.custom_location_view, this);
        rootView.findViewById(R.id.navigate_button).setOnClickListener(this);
        rootView.findViewById(R.id.history_button).setOnClickListener(this);
        rootView.findViewById(R.id.action_button).setOnClickListener(this);

        TextInputEditText areaTextView = (TextInputEditText) rootView.findViewById(R.id.area_text);
        // The watcher also fires for text set through setArea, not just for user typing.
        areaTextView.addTextChangedListener(areaWatcher);
    }

    /**
     * Requires a location to be set. The navigate button is disabled while it is null, unless
     * re-enabled through setNavigateButtonEnabled.
     */
    public void navigate() {
        Intent intent = IntentGeneratorKt.locationMapIntent(getContext(), this.location.getUuid());
        this.getContext().startActivity(intent);
    }

    protected void updateViews() {
        // A null location disables all three buttons and leaves the texts unchanged. A non-null
        // location never re-enables them; callers use the setters for that.
        if (location == null) {
            rootView.findViewById(R.id.navigate_button).setEnabled(false);
            rootView.findViewById(R.id.history_button).setEnabled(false);
            rootView.findViewById(R.id.action_button).setEnabled(false);
            return;
        }

        TextView locationTextView = (TextView) rootView.findViewById(R.id.location_text);
        locationTextView.setText(location.getName());
        UIUtils.Companion.hideIfEmpty(locationTextView);

        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.description_text);
        TextView addressTextView = (TextView) rootView.findViewById(R.id.location_address);
        // Address parts are placed one per line.
        addressTextView.setText(location.getFormattedAddress("\n"));
    }

    public String getArea() {
        TextInputEditText areaTextView = (TextInputEditText) rootView.findViewById(R.id.area_text);
        return areaTextView.getText().toString();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.navigate_button) {
            navigate();
         } else if (id == R.id.history_button) {
            // History and action clicks are ignored while no listener is set.
            if (listener != null) {
                listener.onHistoryClick(this);
            }
        } else if (id == R.id.action_button) {
            if (listener != null) {
                listener.onActionClick(this);
            }
        }
    }

    public void setActionButtonEnabled(boolean actionButtonEnabled) {
        rootView.findViewById(R.id.action_button).setEnabled(actionButtonEnabled);
    }

    public void setActionButtonType(ActionButtonType actionButtonType) {
        switch(actionButtonType) {
            case Move:
                ((ImageButton) rootView.findViewById(R.id.action_button)).setImageResource(R.drawable.ic_move_location);
                break;
            case Edit:
                ((ImageButton) rootView.findViewById(R.id.action_button)).setImageResource(R.drawable.ic_edit);
                break;
        }
    }

    /**
     * This triggers onAreaChanged on the listener through the watcher.
     */
    public void setArea(String area) {
        TextInputEditText areaTextView = (TextInputEditText) rootView.findViewById(R.id.area_text);
        areaTextView.setText(area);
    }

    public void setAreaVisible(boolean areaVisible) {
        ViewGroup areaLayout = (ViewGroup) rootView.findViewById(R.id.area_layout);
        areaLayout.setVisibility(areaVisible ? VISIBLE : GONE);
    }

    public void setEditAreaEnabled(boolean editEnabled) {
        TextInputEditText areaTextView = (TextInputEditText) rootView.findViewById(R.id.area_text);
        areaTextView.setEnabled(editEnabled);
    }

    public void setHistoryButtonEnabled(boolean historyButtonEnabled) {
        rootView.findViewById(R.id.history_button).setEnabled(historyButtonEnabled);
    }

    public void setLocation(Location location) {
        this.location = location;
        updateViews();
    }

    public void setLocationCardListener(LocationCardListener listener) {
        this.listener = listener;
    }

    public void setNavigateButtonEnabled(boolean enabled) {
        rootView.findViewById(R.id.navigate_button).setEnabled(enabled);
    }

    TextWatcher areaWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The listener receives the whole field text after each change, so an empty string
            // means a cleared area.
            if (listener != null) {
                listener.onAreaChanged(s.toString());
            }
        }
    };
}
