/*
 * Renders a list row with a checkbox for one crew member. The checked and selectable flags are not
 * fields: they are stored as "true"/"false" text entries in the EditCell storage. The member and
 * operation are fields, and they are written to the Parcel after the base state. The view binds
 * the name, avatar and checkbox from the cell. It shows a start or travel-start label only on the
 * row whose user uuid matches the app settings. On each user toggle it flips the stored flag and
 * broadcasts CrewMemberCheckboxChanged carrying the member.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.CrewMember;

public class CrewMemberCheckboxCell extends EditCell {
    private CrewMember member;
    private FAConstants.CREW_OPERATION operation;

    /**
     * Rebuilds cells through the Parcel constructor; it is declared as an EditCell creator but
     * produces CrewMemberCheckboxCell instances.
     */
    public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
        @Override
        public CrewMemberCheckboxCell createFromParcel(Parcel source) {
            return new CrewMemberCheckboxCell(source);
        }

        @Override
        public CrewMemberCheckboxCell[] newArray(int size) {
            return new CrewMemberCheckboxCell[size];
        }
    };

    public CrewMemberCheckboxCell() {
    }

    /**
     * Defaults the operation to NONE, so rows built this way never show a status label.
     */
    public CrewMemberCheckboxCell(CrewMember member, boolean selected) {
        this(member, selected, FAConstants.CREW_OPERATION.NONE);
    }

    public CrewMemberCheckboxCell(CrewMember member, boolean selected, FAConstants.CREW_OPERATION operation) {
        this.member = member;
        this.operation = operation;
        // The checked flag is stored under the checkbox's own view id, and both flags are written
        // before saveHash runs.
        setText(R.id.selected_value, Boolean.toString(selected));
        setSelectable(true);
        saveHash();
    }

    public static class CrewMemberCheckboxCellView extends CellView<CrewMemberCheckboxCell> {
        private TextView nameView;
        private TextView statusView;
        private ImageView avatarView;
        private CheckBox checkBox;

        /**
         * Held in one field so onCellBound can detach this exact listener and attach it again.
         */
        private final CompoundButton.OnCheckedChangeListener checkedListener = (cb, c) -> toggleChecked(cb, c);

        public CrewMemberCheckboxCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        /**
         * The new value comes from negating the stored flag, not from the checked argument; for
         * example, a stored "false" becomes "true". The broadcast carries the member so receivers
         * can tell which row changed.
         */
        private void toggleChecked(CompoundButton checkBox, boolean checked) {
            final boolean nowChecked = !cell.isChecked();
            cell.setChecked(nowChecked);
            new CrewMemberCheckboxChanged(memberOf(cell)).broadcast();
        }

        @Override
        protected void onCellBound() {
            User user = memberOf(cell).getUser();
            nameView.setText(user.getUserName());
            avatarView.setImageResource(memberOf(cell).getIconResId());
            // The listener is detached first so that setChecked during binding does not run
            // toggleChecked. Otherwise binding would flip the stored flag and broadcast a change
            // the user never made; the listener is reattached at the end.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(cell.isChecked());
            checkBox.setEnabled(cell.isSelectable());

            // The label appears only on the current app user's row and only for START or
            // TRAVEL_START. Every other row and operation sets GONE, which also clears a label
            // left visible by an earlier bind.
            if (FAApplication.getSettings().getUserUuid().equals(user.getUuid())) {
                final FAConstants.CREW_OPERATION mOperation = cell.getOperation();
                if (mOperation == FAConstants.CREW_OPERATION.START) {
                    statusView.setVisibility(VISIBLE);
                    statusView.setText(R.string.start);
                } else if (mOperation == FAConstants.CREW_OPERATION.TRAVEL_START) {
                    statusView.setVisibility(VISIBLE);
                    statusView.setText(R.string.travel_start);
                } else {
                    statusView.setVisibility(GONE);
                }
            } else {
                statusView.setVisibility(GONE);
            }

            checkBox.setOnCheckedChangeListener(checkedListener);
        }

        @Override
        protected void onCreateViews() {
            nameView = findView(R.id.crew_member_checkbox_name_view);
            avatarView = findView(R.id.user_avatar);
            checkBox = findView(R.id.selected_value);
            statusView = findView(R.id.status);
        }
    }

    public static class CrewMemberCheckboxChanged extends FAINTENT {
        public CrewMemberCheckboxChanged() {
        }

        public CrewMemberCheckboxChanged(CrewMember member) {
            super();

            this.putExtra("crew_member", member);
        }
    }

    /**
     * Parses the text that setSelectable stores under key 123. A missing entry yields null, which
     * Boolean.parseBoolean reads as false.
     */
    public boolean isSelectable() {
        return Boolean.parseBoolean(getTextOrNull(123));
    }

    /**
     * An entry that was never written reads as unchecked, because Boolean.parseBoolean treats null
     * as false.
     */
    public boolean isChecked() {
        return Boolean.parseBoolean(getTextOrNull(R.id.selected_value));
    }

    public void setSelectable(boolean selectable) {
        setText(123, Boolean.toString(selectable));
    }

    public void setChecked(boolean checked) {
        setText(R.id.selected_value, Boolean.toString(checked));
    }

    public CrewMember getMember() {
        return member;
    }

    public FAConstants.CREW_OPERATION getOperation() {
        return operation;
    }

    /**
     * Static accessor the nested view uses to reach the private member field.
     */
    static CrewMember memberOf(CrewMemberCheckboxCell cell) {
        return cell.member;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_crew_list_item_check;
    }

    /**
     * Reads the base state first, then the member and the operation. This must match the order that writeToParcel
     * writes them.
     */
    public CrewMemberCheckboxCell(Parcel in) {
        super(in);

        member = in.readParcelable(CrewMember.class.getClassLoader());
        operation = (FAConstants.CREW_OPERATION) in.readSerializable();
    }

    /**
     * The operation goes through writeSerializable, so a null operation comes back as null when
     * read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(member, 0);
        dest.writeSerializable(operation);
    }
}
