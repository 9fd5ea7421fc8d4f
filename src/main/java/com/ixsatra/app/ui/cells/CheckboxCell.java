/*
 * Builds a checkable row whose state lives entirely in EditCell text slots, keyed either by small
 * integers or by view resource ids, so both kinds of key share one space. The row renders as a
 * title, an optional subtitle, an optional icon and a checked text view. Values go in through
 * CheckboxCellBuilder, whose build ends with saveHash, and come out through getters that parse the
 * stored strings. Checking the box broadcasts CheckboxChanged with the key. Tapping the icon
 * either toggles the box, or, in icon-toggle mode, broadcasts CheckboxIconClicked or hands the key
 * to the AttachmentHandler when the row is read-only or loading.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.AttachmentHandler;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.CheckedChangeWatcher;
import com.ixsatra.app.utils.FAIcon;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.FAIconView;

public class CheckboxCell extends EditCell {

    /**
     * Returns the key stored in slot 0 by the builder's setKey; it is the payload of
     * CheckboxChanged.
     */
    public String getValue() {
        return getTextOrNull(0);
    }

    /**
     * Slot 2 holds the disabled flag, so the result is inverted. Any stored text other than a
     * case-insensitive "true", including none, parses as false and leaves the box enabled.
     */
    public boolean isEnabled() {
        return !Boolean.parseBoolean(getTextOrNull(2));
    }

    /**
     * Slot 6 holds the hidden flag, inverted the same way; a hidden box is made INVISIBLE, keeping
     * its space, not GONE.
     */
    public boolean isVisible() {
        return !Boolean.parseBoolean(getTextOrNull(6));
    }

    /**
     * The checked state is stored under R.id.checkbox, the same id the view lookup uses.
     */
    public boolean isChecked() {
        return Boolean.parseBoolean(getTextOrNull(R.id.checkbox));
    }

    public void setChecked(boolean checked) {
        setText(R.id.checkbox, Boolean.toString(checked));
    }

    /**
     * Kept only in memory. The parcel constructor hands everything to EditCell, which cannot see
     * this private field, so a cell rebuilt from a parcel needs setHandler again before a
     * read-only or loading icon tap.
     */
    private AttachmentHandler handler;

    @Override
    public int getLayoutId() {
        return R.layout.listitem_checkbox;
    }

    public CheckboxCell() {
    }

    /**
     * Fills this instance through the builder and ends with saveHash. The hidden, loading,
     * read-only and target slots are not touched.
     */
    public CheckboxCell(String key, String title, String subtitle, FAIcon icon, boolean checked, boolean iconToggle, boolean disabled) {
        super();
        new CheckboxCell.CheckboxCellBuilder(this)
                .setKey(key)
                .setChecked(checked)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIcon(icon)
                .setIconToggle(iconToggle)
                .setDisabled(disabled)
                .build();
    }

    public static class CheckboxCellBuilder {
        private CheckboxCell cell;

        public CheckboxCellBuilder() {
            cell = new CheckboxCell();
        }

        /**
         * Wraps an existing cell so a constructor can fill itself instead of a fresh instance.
         */
        public CheckboxCellBuilder(CheckboxCell cell) {
            this.cell = cell;
        }

        /**
         * saveHash runs after every setter called before build, so it sees all the values set so
         * far.
         */
        public CheckboxCell build() {
            cell.saveHash();
            return cell;
        }

        public CheckboxCellBuilder setDisabled(boolean disabled) {
            cell.setText(2, Boolean.toString(disabled));
            return this;
        }

        public CheckboxCellBuilder setHidden(boolean hidden) {
            cell.setText(6, Boolean.toString(hidden));
            return this;
        }

        /**
         * Stores the icon as its toString text, which onCellBound turns back with FAIcon.valueOf,
         * so that text must be a name valueOf accepts. A null icon clears the slot and the icon
         * view is hidden.
         */
        public CheckboxCellBuilder setIcon(FAIcon icon) {
            if (icon != null) {
                cell.setText(R.id.icon, icon.toString());
            }
            else {
                cell.setText(R.id.icon, null);
            }
            return this;
        }

        public CheckboxCellBuilder setLoading(boolean loading) {
            cell.setText(4, Boolean.toString(loading));
            return this;
        }

        public CheckboxCellBuilder setReadOnly(boolean readOnly) {
            cell.setText(3, Boolean.toString(readOnly));
            return this;
        }

        public CheckboxCellBuilder setKey(String key) {
            cell.setText(0, key);
            return this;
        }

        public CheckboxCellBuilder setChecked(boolean checked) {
            cell.setText(R.id.checkbox, Boolean.toString(checked));
            return this;
        }

        /**
         * Slot 1 chooses what an icon tap does: false or unset toggles the checkbox, true runs the
         * key, read-only and loading logic in onCellBound.
         */
        public CheckboxCellBuilder setIconToggle(boolean iconToggle) {
            cell.setText(1, Boolean.toString(iconToggle));
            return this;
        }

        public CheckboxCellBuilder setSubtitle(String subtitle) {
            cell.setText(R.id.subtitle, subtitle);
            return this;
        }

        public CheckboxCellBuilder setTitle(String title) {
            cell.setText(R.id.title, title);
            return this;
        }

        /**
         * Slot 5 is passed as the last argument to the handler on a read-only or loading icon tap.
         */
        public CheckboxCellBuilder setTarget(String target) {
            cell.setText(5, target);
            return this;
        }

    }

    public static class CheckboxChanged extends FAINTENT {
        public CheckboxChanged() {
        }

        /**
         * Both checkbox intents carry the cell key in the "payload_key" extra.
         */
        public CheckboxChanged(String key, boolean checked) {
            putExtra("payload_key", key);
            putExtra("IPC_CHECK_STATE", checked);
        }

        /**
         * Returns false when the extra is missing.
         */
        public boolean isChecked() {
            return getBooleanExtra("IPC_CHECK_STATE", false);
        }

        public String getPayload() {
            return getStringExtra("payload_key");
        }
    }

    public static class CheckboxIconClicked extends FAINTENT {
        public CheckboxIconClicked() {
        }

        public CheckboxIconClicked(String key) {
            putExtra("payload_key", key);
        }

        public String getPayload() {
            return getStringExtra("payload_key");
        }
    }

    public static class ContactCheckboxCellView extends Cell.CellView<CheckboxCell> {
        private TextView titleView;
        private TextView subtitleView;
        private FAIconView iconView;
        private CheckedTextView checkBox;

        /**
         * Sends the key from slot 0 with the new state as a CheckboxChanged broadcast.
         */
        private final CheckedChangeWatcher.CheckedChangeListener checkListener = new CheckedChangeWatcher.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedTextView checkBox, boolean checked) {
                new CheckboxCell.CheckboxChanged(cell.getValue(), checked).broadcast();
            }
        };

        public ContactCheckboxCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        static CheckedTextView getCheckBox(CheckboxCell.ContactCheckboxCellView contactCheckboxCellView) {
            return contactCheckboxCellView.checkBox;
        }

        @Override
        protected void onCellBound() {
            titleView.setText(cell.getTextOrEmpty(R.id.title));

            String subtitle = cell.getTextOrEmpty(R.id.subtitle);
            if (StringUtils.isBlank(subtitle)) {
                subtitleView.setVisibility(View.GONE);
            }
            else {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
            }

            checkBox.setChecked(cell.isChecked());
            checkBox.setEnabled(cell.isEnabled());
            checkBox.setVisibility(cell.isVisible() ? View.VISIBLE : View.INVISIBLE);

            String icon = cell.getTextOrNull(R.id.icon);
            // A blank or missing icon slot removes the icon view with GONE.
            if (StringUtils.isBlank(icon)) {
                iconView.setVisibility(View.GONE);
            }
            else {
                iconView.setVisibility(View.VISIBLE);
                iconView.setFAIcon(FAIcon.valueOf(icon));
            }

            CheckedChangeWatcher.attach(checkBox, cell, checkListener);

            // An unset slot 1 parses as false, so the plain toggle is the default.
            if (!Boolean.parseBoolean(cell.getTextOrNull(1))) {
                iconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the checkbox view's own state instead of sending an intent.
                        CheckboxCell.ContactCheckboxCellView.getCheckBox(CheckboxCell.ContactCheckboxCellView.this).setChecked(!CheckboxCell.ContactCheckboxCellView.getCheckBox(CheckboxCell.ContactCheckboxCellView.this).isChecked());
                    }
                });
            }
            else {
                iconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String key = cell.getTextOrNull(0);

                        boolean readOnly = Boolean.parseBoolean(cell.getTextOrEmpty(3));
                        boolean busy = Boolean.parseBoolean(cell.getTextOrEmpty(4));

                        // Read-only or loading rows go to the handler, with the loading flag
                        // passed as busy; any other row only broadcasts the key.
                        if (readOnly || busy) {
                            String jobid = key;

                            // A key without "/" is used whole. Otherwise this takes the text
                            // between the first "/" at or after index 7 and the next "/". For
                            // "aaaaaaa/job42/rest" the slashes sit at 7 and 13, giving "job42".
                            // Without a second "/" after that first one, the text runs to the end
                            // of the key.
                            if (key.indexOf("/") != -1) {
                                // If no "/" sits at or after index 7, indexOf gives -1 and start
                                // becomes 0. For "ab/cd", end is then 2 and the id is "ab".
                                int start = key.indexOf("/", 7) + 1;
                                int end = key.indexOf("/", start);
                                jobid = key.substring(start, end != -1 ? end : key.length());
                            }

                            // Needs a handler set through setHandler; the target text from slot 5
                            // goes last.
                            CheckboxCell.getHandler(getCell()).onAttachmentAdded(null, jobid, key, busy, cell.getTextOrNull(5));
                        }
                        else {
                            new CheckboxCell.CheckboxIconClicked(key).broadcast();
                        }
                    }
                });
            }
        }

        @Override
        protected void onCreateViews() {
            titleView = (TextView) findView(R.id.title);
            subtitleView = (TextView) findView(R.id.subtitle);
            iconView = (FAIconView) findView(R.id.icon);
            checkBox = (CheckedTextView) findView(R.id.checkbox);
        }
    }

    static AttachmentHandler getHandler(CheckboxCell checkboxCell) {
        return checkboxCell.handler;
    }

    public void setHandler(AttachmentHandler handler) {
        this.handler = handler;
    }

    /**
     * Declared as a Creator of EditCell but builds CheckboxCell instances, so parcels read back as
     * this subclass.
     */
    public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
        @Override
        public CheckboxCell createFromParcel(Parcel parcel) {
            return new CheckboxCell(parcel);
        }

        @Override
        public CheckboxCell[] newArray(int i) {
            return new CheckboxCell[i];
        }
    };

    public CheckboxCell(Parcel parcel) {
        super(parcel);
    }
}
