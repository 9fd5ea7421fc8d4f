/*
 * Holds the fields of a location form in a cell and binds them to a layout of inputs. The cell
 * keeps each value as text keyed by the input's view id. Its constructor fills that store from a
 * location model, and the getters and validate read it back, parsing the coordinates and the
 * custom-coordinates flag from text. The nested view copies the stored text into the inputs on
 * bind, attaches watchers that are given the cell, and switches between custom and derived
 * coordinate rows from the flag. The save, cancel, delete and GPS buttons only broadcast intents,
 * which are handled elsewhere.
 */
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

import com.ixsatra.app.R;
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

public class FormLocationDetailsInputCell extends EditCell {

    /**
     * Rebuilds cells through the parcel constructor, which reads this class's extra fields after
     * the superclass state.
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
    /**
     * Written to the parcel as the text "true" or "false" and parsed back with
     * Boolean.parseBoolean.
     */
    private boolean readOnly;

    /**
     * Checks the stored text, not the views, and stops at the first missing field: it broadcasts a
     * popup for that field and returns false. When the stored flag parses as true, name, latitude
     * and longitude are required. Any other flag text, including none, requires code and street
     * instead. Only StringUtils.isBlank is applied, so numeric form is not checked here;
     * getLatitude and getLongitude still return null for text they cannot parse.
     */
    public boolean validate(Activity activity) {
        if (Boolean.parseBoolean(getTextOrEmpty(R.id.form_location_details_input_custom_lat_long_check))) {
            if (StringUtils.isBlank(getName())) {
                new Popup(R.array.location_name_required).broadcast();
                return false;
            }
            if (StringUtils.isBlank(getTextOrNull(R.id.form_location_details_input_latitude_input))) {
                new Popup(R.array.location_latitude_required).broadcast();
                return false;
            }
            if (StringUtils.isBlank(getTextOrNull(R.id.form_location_details_input_longitude_input))) {
                new Popup(R.array.location_longitude_required).broadcast();
                return false;
            }

        } else {
            if (StringUtils.isBlank(getCode())) {
                new Popup(R.array.location_address_required).broadcast();
                return false;
            }
            if (StringUtils.isBlank(getStreet())) {
                new Popup(R.array.location_type_required).broadcast();
                return false;
            }

        }
        return true;
    }

    public String getStreet() {
        return getTextOrNull(R.id.form_location_details_input_street_input);
    }

    public String getCity() {
        return getTextOrNull(R.id.form_location_details_input_city_input);
    }

    /**
     * Returns null when no latitude text is stored or the text is not a number; otherwise the
     * text is parsed, e.g. "53.35" gives 53.35.
     */
    public Double getLatitude() {
        String text = getTextOrNull(R.id.form_location_details_input_latitude_input);
        if (text == null) {
            return null;
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same rule as getLatitude: no text, or text Double.valueOf rejects such as "12,5", gives
     * null, while "-6.26" gives -6.26.
     */
    public Double getLongitude() {
        String text = getTextOrNull(R.id.form_location_details_input_longitude_input);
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
        return getTextOrNull(R.id.form_location_details_input_name_input);
    }

    public String getNotes() {
        return getTextOrNull(R.id.form_location_details_input_notes_input);
    }

    public String getCode() {
        return getTextOrNull(R.id.form_location_details_input_code_input);
    }

    /**
     * Reads the same flag slot as validate. Boolean.parseBoolean treats null or any text other
     * than "true" (in any case) as false, so a new location starts without custom coordinates.
     */
    public boolean isCustomLatLong() {
        return Boolean.parseBoolean(getTextOrNull(R.id.form_location_details_input_custom_lat_long_check));
    }

    public String getZip() {
        return getTextOrNull(R.id.form_location_details_input_zip_input);
    }

    /**
     * Stores each coordinate as Double.toString text, e.g. latitude 53.35 becomes "53.35", in the
     * same slots that getLatitude and getLongitude parse. Only the cell's store is written here,
     * and onCellBound copies it into the inputs. The location must not be null.
     */
    public void setCoordinates(Location location) {
        setText(R.id.form_location_details_input_latitude_input, Double.toString(location.getLatitude()));
        setText(R.id.form_location_details_input_longitude_input, Double.toString(location.getLongitude()));
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    /**
     * Writes the role by its enum name and then readOnly as text. The parcel constructor reads
     * them in this same order after super, so the two methods must change together.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.role.name());
        parcel.writeString(Boolean.toString(this.readOnly));
    }

    public FormLocationDetailsInputCell() {}

    /**
     * ROLE.valueOf needs the exact constant name stored by writeToParcel; any other name throws
     * IllegalArgumentException.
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
            setText(R.id.form_location_details_input_custom_lat_long_check, String.valueOf(location.isUseLatLng()));
            setText(R.id.form_location_details_input_name_input, location.getName());
            setText(R.id.form_location_details_input_latitude_input, location.getLat() == null ? null : location.getLat().toString());
            setText(R.id.form_location_details_input_longitude_input, location.getLng() != null ? location.getLng().toString() : null);
            setText(R.id.form_location_details_input_code_input, location.getCode());
            setText(R.id.form_location_details_input_street_input, location.getStreetName());
            setText(R.id.form_location_details_input_notes_input, location.getNotes());
            setText(R.id.form_location_details_input_city_input, location.getLocality());
            setText(R.id.form_location_details_input_zip_input, location.getPostcode());
        }
        this.readOnly = readOnly;
    }

    @Override
    public int getLayoutId() {
        return R.layout.form_location_details_input_cell;
    }

    /**
     * Picks the delete button's visibility on bind: NEW_LOCATION hides it and EDIT_LOCATION shows
     * it.
     */
    private enum ROLE {
        NEW_LOCATION, EDIT_LOCATION
    }

    /**
     * Binds one cell's stored text to the form inputs and wires the buttons to intents. The child
     * views are found once in onCreateViews and reused on each bind.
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
            @Override
            public void onCheckedChanged(CheckedTextView ct, boolean checked) {
                // Makes the coordinate rows follow the checkbox as soon as it toggles, not only on
                // the next bind.
                setupDependingOnIsCustomLatLong(checked);
            }
        };

        public FormLocationDetailsInputCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            // Caches each child view the bind methods use, so lookups happen once per view rather
            // than on every bind.
            detailsSection = findView(R.id.form_location_details_input_details_section);
            customLatLongCheck = (CheckedTextView) findView(R.id.form_location_details_input_custom_lat_long_check);
            nameInput = (EditText) findView(R.id.form_location_details_input_name_input);

            latLongSection = findView(R.id.form_location_details_input_lat_long_section);
            latitudeInput = (EditText) findView(R.id.form_location_details_input_latitude_input);
            longitudeInput = (EditText) findView(R.id.form_location_details_input_longitude_input);
            gpsButton = findView(R.id.form_location_details_input_gps_button);

            nameInput = (EditText) findView(R.id.form_location_details_input_name_input);
            codeInput = (EditText) findView(R.id.form_location_details_input_code_input);
            streetInput = (EditText) findView(R.id.form_location_details_input_street_input);
            notesInput = (EditText) findView(R.id.form_location_details_input_notes_input);
            zipInput = (EditText) findView(R.id.form_location_details_input_zip_input);
            cityInput = (EditText) findView(R.id.form_location_details_input_city_input);

            saveButton = findView(R.id.form_location_details_input_save_button);
            cancelButton = findView(R.id.form_location_details_input_cancel_button);
            deleteButton = findView(R.id.form_location_details_input_delete_button);

            customCoordsRow = findView(R.id.form_location_details_input_custom_coords_row);
            derivedCoordsRow = findView(R.id.form_location_details_input_derived_coords_row);
            derivedRow = findView(R.id.form_location_details_input_derived_row);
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

            detailsSection.setVisibility(cell.readOnly ? View.GONE : View.VISIBLE);

            // The flag is read once and used both to check the box and to set the rows, so the box
            // and the rows agree right after bind.
            boolean isCustomLatLong = Boolean.parseBoolean(cell.getTextOrEmpty(R.id.form_location_details_input_custom_lat_long_check));
            customLatLongCheck.setChecked(isCustomLatLong);
            // Every input is filled from the store before the watchers below are attached, so this
            // filling does not pass through the watchers attached in this call.
            nameInput.setText(cell.getTextOrEmpty(R.id.form_location_details_input_name_input));
            latitudeInput.setText(cell.getTextOrEmpty(R.id.form_location_details_input_latitude_input));
            longitudeInput.setText(cell.getTextOrEmpty(R.id.form_location_details_input_longitude_input));
            codeInput.setText(cell.getTextOrEmpty(R.id.form_location_details_input_code_input));
            streetInput.setText(cell.getTextOrEmpty(R.id.form_location_details_input_street_input));
            cityInput.setText(cell.getTextOrEmpty(R.id.form_location_details_input_city_input));
            notesInput.setText(cell.getTextOrEmpty(R.id.form_location_details_input_notes_input));
            zipInput.setText(cell.getTextOrEmpty(R.id.form_location_details_input_zip_input));

            setupDependingOnIsCustomLatLong(isCustomLatLong);

            // Each watcher is given the cell. The check also gets checkedListener, so toggling it
            // redraws the coordinate rows.
            CheckedChangeWatcher.attach(customLatLongCheck, cell, checkedListener);
            TextChangeWatcher.attach(nameInput, cell);
            TextChangeWatcher.attach(latitudeInput, cell);
            TextChangeWatcher.attach(longitudeInput, cell);
            TextChangeWatcher.attach(codeInput, cell);
            TextChangeWatcher.attach(streetInput, cell);
            TextChangeWatcher.attach(cityInput, cell);
            TextChangeWatcher.attach(zipInput, cell);
            TextChangeWatcher.attach(notesInput, cell);

            // With GPS on, it broadcasts a request for the current location view; otherwise it
            // broadcasts a question using the gps_required text.
            gpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemUtils.isGpsEnabled()) {
                        new MyLocationMapFragment.LocationCurrentView().broadcast();
                    } else {
                        new LocationFormFragment.GPSRequiredQuestion(R.array.gps_required).broadcast();
                    }
                }
            });

            // Each button only broadcasts its intent; validate is not called anywhere in this
            // view.
            attachIntentTo(saveButton, new LocationFormFragment.LocationSave());
            attachIntentTo(cancelButton, new LocationFormFragment.LocationFormCanceled());
            attachIntentTo(deleteButton, new LocationFormFragment.LocationDelete());

            // focus the name field and show the keyboard once, after the view is posted
            if (focusPending) {
                focusPending = false;
                // Focus is cleared now and requested in the posted runnable, which runs after this
                // bind returns. focusPending is a field of the view, so a later bind of the same
                // view skips this block.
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
         * Shows the latitude/longitude section and the custom coordinates row when the flag is
         * true, and the two derived rows otherwise, so only one kind of coordinate display is
         * visible at a time. Called on bind and whenever the check toggles.
         */
        public void setupDependingOnIsCustomLatLong(boolean isCustomLatLong) {
            latLongSection.setVisibility(isCustomLatLong ? View.VISIBLE : View.GONE);
            customCoordsRow.setVisibility(isCustomLatLong ? View.VISIBLE : View.GONE);
            derivedCoordsRow.setVisibility(isCustomLatLong ? View.GONE : View.VISIBLE);
            derivedRow.setVisibility(isCustomLatLong ? View.GONE : View.VISIBLE);
        }
    }
}
