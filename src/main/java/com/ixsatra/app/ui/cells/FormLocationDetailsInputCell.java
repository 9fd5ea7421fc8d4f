package com.ixsatra.app.ui.cells;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.ixsatra.app.ui.LocationFormFragment;
import com.ixsatra.app.ui.MyLocationMapFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.CheckedChangeWatcher;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SystemUtils;
import com.ixsatra.app.utils.TextChangeWatcher;

/**
 * Edit cell for creating or editing a location. Every field value is kept in the cell's text store
 * under the same id the layout uses for that field's view, and the view is refilled from that
 * store on each bind.
 */
public class FormLocationDetailsInputCell extends EditCell {

    /**
     * Rebuilds the cell through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
        @Override
        public FormLocationDetailsInputCell createFromParcel(Parcel parcel) {
            return new FormLocationDetailsInputCell(parcel);
        }

        @Override
        public FormLocationDetailsInputCell[] newArray(int i) {
            return new FormLocationDetailsInputCell[i];
        }
    };

    // persisted data
    private ROLE role;
    private boolean readOnly;

    /**
     * Which fields are required depends on the custom coordinates flag. With the flag set, name,
     * latitude and longitude must be non-blank. Without it, code and street must be non-blank. The
     * first failing field shows its popup and returns false, so each attempt shows only one
     * message.
     */
    public boolean validate(Activity activity) {
        // The flag is stored as the text "true" or "false". A missing value reads as empty and
        // parses to false, so address mode is the default.
        if (Boolean.parseBoolean(getTextOrEmpty(2131428448))) {
            if (StringUtils.isBlank(getName())) {
                new Popup(2130903181).broadcast();
                return false;
            }
            if (StringUtils.isBlank(getTextOrNull(2131428451))) {
                new Popup(2130903179).broadcast();
                return false;
            }
            if (StringUtils.isBlank(getTextOrNull(2131428454))) {
                new Popup(2130903180).broadcast();
                return false;
            }

        } else {
            if (StringUtils.isBlank(getCode())) {
                new Popup(2130903182).broadcast();
                return false;
            }
            if (StringUtils.isBlank(getStreet())) {
                new Popup(2130903178).broadcast();
                return false;
            }

        }
        return true;
    }

    public String getStreet() {
        return getTextOrNull(2131428446);
    }

    public String getCity() {
        return getTextOrNull(2131428447);
    }

    /**
     * Returns null when no latitude text is stored or the text is not a number; otherwise the
     * text is parsed, e.g. "53.35" gives 53.35.
     */
    public Double getLatitude() {
        String text = getTextOrNull(2131428451);
        if (text == null) {
            return null;
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Double getLongitude() {
        String text = getTextOrNull(2131428454);
        if (text == null) {
            return null;
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getName() {
        return getTextOrNull(2131428456);
    }

    public String getNotes() {
        return getTextOrNull(2131428461);
    }

    public String getCode() {
        return getTextOrNull(2131428462);
    }

    /**
     * Reads the same flag that validate checks; null text parses to false.
     */
    public boolean isCustomLatLong() {
        return Boolean.parseBoolean(getTextOrNull(2131428448));
    }

    public String getZip() {
        return getTextOrNull(2131428463);
    }

    /**
     * Stores both coordinates in the Double.toString form, which getLatitude and getLongitude
     * parse back.
     */
    public void setCoordinates(Location location) {
        setText(2131428451, Double.toString(location.getLatitude()));
        setText(2131428454, Double.toString(location.getLongitude()));
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    /**
     * Writes role by enum name and readOnly as "true" or "false" after the superclass state, in
     * the order the Parcel constructor reads them. role must be non-null here; both data
     * constructors set it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.role.name());
        parcel.writeString(Boolean.toString(this.readOnly));
    }

    public FormLocationDetailsInputCell() {}

    /**
     * ROLE.valueOf needs the exact enum name that writeToParcel wrote.
     */
    public FormLocationDetailsInputCell(Parcel parcel) {
        super(parcel);
        this.role = ROLE.valueOf(parcel.readString());
        this.readOnly = Boolean.parseBoolean(parcel.readString());
    }

    /**
     * A null location means a new location and leaves the text store empty. Otherwise every field
     * is copied in, and a missing coordinate is stored as null rather than the text "null".
     * readOnly hides the details section on bind.
     */
    public FormLocationDetailsInputCell(com.ixsatra.app.data.models.Location location, boolean readOnly) {
        if (location == null) {
            this.role = ROLE.NEW_LOCATION;
        } else {
            this.role = ROLE.EDIT_LOCATION;
            setText(2131428448, String.valueOf(location.isUseLatLng()));
            setText(2131428456, location.getName());
            setText(2131428451, location.getLat() == null ? null : location.getLat().toString());
            setText(2131428454, location.getLng() != null ? location.getLng().toString() : null);
            setText(2131428462, location.getCode());
            setText(2131428446, location.getStreetName());
            setText(2131428461, location.getNotes());
            setText(2131428447, location.getLocality());
            setText(2131428463, location.getPostcode());
        }
        this.readOnly = readOnly;
    }

    @Override
    public int getLayoutId() {
        return 2131624170;
    }

    /**
     * The role decides only whether the delete button is shown.
     */
    private enum ROLE {
        NEW_LOCATION, EDIT_LOCATION
    }

    /**
     * View for the location cell. Inputs are refilled from the cell on every bind.
     */
    public static class FormLocationDetailsInputCellView extends CellView<FormLocationDetailsInputCell> {

        // data
        private boolean focusPending = true;

        // views
        private View detailsSection;
        private CheckedTextView customLatLongCheck;
        private EditText nameInput;
        private View latLongSection;
        private EditText latitudeInput;
        private EditText longitudeInput;
        private View gpsButton;
        private EditText streetInput;
        private EditText codeInput;
        private EditText notesInput;
        private EditText cityInput;
        private EditText zipInput;
        private View saveButton;
        private View cancelButton;
        private View deleteButton;
        private View customCoordsRow;
        private View derivedCoordsRow;
        private View derivedRow;

        // listeners
        private final CheckedChangeWatcher.CheckedChangeListener checkedListener = new CheckedChangeWatcher.CheckedChangeListener() {
            // Toggling the checkbox switches the coordinate rows at once, without waiting for a
            // rebind.
            @Override
            public void onCheckedChanged(CheckedTextView ct, boolean checked) {
                setupDependingOnIsCustomLatLong(checked);
            }
        };

        public FormLocationDetailsInputCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            detailsSection = findView(2131428449);
            customLatLongCheck = (CheckedTextView) findView(2131428448);
            nameInput = (EditText) findView(2131428456);

            latLongSection = findView(2131428452);
            latitudeInput = (EditText) findView(2131428451);
            longitudeInput = (EditText) findView(2131428454);
            gpsButton = findView(2131428455);

            nameInput = (EditText) findView(2131428456);
            codeInput = (EditText) findView(2131428462);
            streetInput = (EditText) findView(2131428446);
            notesInput = (EditText) findView(2131428461);
            zipInput = (EditText) findView(2131428463);
            cityInput = (EditText) findView(2131428447);

            saveButton = findView(2131428460);
            cancelButton = findView(2131428445);
            deleteButton = findView(2131428450);

            customCoordsRow = findView(2131428458);
            derivedCoordsRow = findView(2131428459);
            derivedRow = findView(2131428457);
        }

        @Override
        protected void onCellBound() {
            switch (cell.role) {
                case NEW_LOCATION:
                    deleteButton.setVisibility(View.GONE);
                    break;
                case EDIT_LOCATION:
                    deleteButton.setVisibility(View.VISIBLE);
                    break;
                default:
            }

            // Read-only mode hides only the details section; the rest of the form stays visible.
            detailsSection.setVisibility(cell.readOnly ? View.GONE : View.VISIBLE);

            // The flag is read from the cell's store rather than from the checkbox, so the rows
            // set up below match the stored value.
            boolean isCustomLatLong = Boolean.parseBoolean(cell.getTextOrEmpty(2131428448));
            customLatLongCheck.setChecked(isCustomLatLong);
            nameInput.setText(cell.getTextOrEmpty(2131428456));
            latitudeInput.setText(cell.getTextOrEmpty(2131428451));
            longitudeInput.setText(cell.getTextOrEmpty(2131428454));
            codeInput.setText(cell.getTextOrEmpty(2131428462));
            streetInput.setText(cell.getTextOrEmpty(2131428446));
            cityInput.setText(cell.getTextOrEmpty(2131428447));
            notesInput.setText(cell.getTextOrEmpty(2131428461));
            zipInput.setText(cell.getTextOrEmpty(2131428463));

            setupDependingOnIsCustomLatLong(isCustomLatLong);

            CheckedChangeWatcher.attach(customLatLongCheck, cell, checkedListener);
            TextChangeWatcher.attach(nameInput, cell);
            TextChangeWatcher.attach(latitudeInput, cell);
            TextChangeWatcher.attach(longitudeInput, cell);
            TextChangeWatcher.attach(codeInput, cell);
            TextChangeWatcher.attach(streetInput, cell);
            TextChangeWatcher.attach(cityInput, cell);
            TextChangeWatcher.attach(zipInput, cell);
            TextChangeWatcher.attach(notesInput, cell);

            gpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taking coordinates from GPS needs location services on; otherwise a question
                    // popup is shown instead of the map.
                    if (SystemUtils.isGpsEnabled()) {
                        new MyLocationMapFragment.LocationCurrentView().broadcast();
                    } else {
                        new LocationFormFragment.GPSRequiredQuestion(2130903188).broadcast();
                    }
                }
            });

            attachIntentTo(saveButton, new LocationFormFragment.LocationSave());
            attachIntentTo(cancelButton, new LocationFormFragment.LocationFormCanceled());
            attachIntentTo(deleteButton, new LocationFormFragment.LocationDelete());

            // focus the name field and show the keyboard once, after the view is posted
            if (focusPending) {
                // Cleared before the request is posted, so a rebind while the post is pending
                // cannot queue a second focus request.
                focusPending = false;
                nameInput.clearFocus();
                nameInput.post(new Runnable() {
                    @Override
                    public void run() {
                        nameInput.requestFocus();
                        ActivityHelper.showKeyboard(getContext(), nameInput);
                    }
                });
            }
        }

        /**
         * Exactly one group is visible: the manual latitude and longitude section and row when
         * custom, otherwise the two derived rows.
         */
        public void setupDependingOnIsCustomLatLong(boolean isCustomLatLong) {
            latLongSection.setVisibility(isCustomLatLong ? View.VISIBLE : View.GONE);
            customCoordsRow.setVisibility(isCustomLatLong ? View.VISIBLE : View.GONE);
            derivedCoordsRow.setVisibility(isCustomLatLong ? View.GONE : View.VISIBLE);
            derivedRow.setVisibility(isCustomLatLong ? View.GONE : View.VISIBLE);
        }
    }
}
