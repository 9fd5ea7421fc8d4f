/*
 * Holds a boolean custom-field value, stored as the string form of a boolean under the R.id.text
 * slot of an EditCell, together with the declaration it belongs to, and shows it as a labeled
 * checkbox. Parceling writes the base state first and then the declaration. When the checkbox
 * changes, the view broadcasts an intent that carries only the declaration, not the new checked
 * value.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.CheckedChangeWatcher;
import com.ixsatra.app.utils.CustomFieldDeclaration;

/**
 * Special EditField that is bound to a boolean value driven by a Custom field Declaration.
 * <p>
 * It is bound to the R.id.text field
 */
public class CustomFieldDeclarationCheckboxCell extends EditCell {

    /**
     * Written to and read from the parcel after the base EditCell state, and both sides must keep
     * that order.
     */
    private CustomFieldDeclaration declaration;

    @Override
    public int getLayoutId() {
        return R.layout.cell_custom_field_declaration_checkbox;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(declaration, 0);
    }

    public CustomFieldDeclarationCheckboxCell(Parcel in) {
        super(in);
        // Reads in the same order as writeToParcel and uses the declaration class's loader to
        // rebuild the parcelable.
        declaration = in.readParcelable(CustomFieldDeclaration.class.getClassLoader());
    }

    /**
     * Declared with the base EditCell type, but builds this subclass from each parcel.
     */
    public static final Parcelable.Creator<EditCell> CREATOR = new Creator<EditCell>() {
        @Override
        public CustomFieldDeclarationCheckboxCell createFromParcel(Parcel parcel) {
            return new CustomFieldDeclarationCheckboxCell(parcel);
        }

        @Override
        public CustomFieldDeclarationCheckboxCell[] newArray(int size) {
            return new CustomFieldDeclarationCheckboxCell[size];
        }
    };

    public CustomFieldDeclarationCheckboxCell() {
    }

    public CustomFieldDeclarationCheckboxCell(CustomFieldDeclaration declaration, boolean checked) {
        this.declaration = declaration;
        // The value is stored as text, so true becomes "true"; saveHash runs after it, so the
        // starting value is already in place when saveHash is called.
        setText(R.id.text, Boolean.toString(checked));
        saveHash();
    }

    public CustomFieldDeclaration getDeclaration() {
        return declaration;
    }

    public boolean isChecked() {
        // Boolean.parseBoolean gives false for null or for any text other than "true" in any
        // letter case, so an unset value reads as unchecked.
        return Boolean.parseBoolean(getTextOrNull(R.id.text));
    }

    public void setChecked(boolean checked) {
        setText(R.id.text, Boolean.toString(checked));
    }

    public static class CustomFieldCheckboxCellView extends CellView<CustomFieldDeclarationCheckboxCell> {

        private CheckedTextView checkBox;
        private TextView label;

        private final CheckedChangeWatcher.CheckedChangeListener checkListener = new CheckedChangeWatcher.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedTextView ctv, boolean isChecked) {
                // The receiver gets the declaration under the key custom_field_declaration and has
                // to read the checked state from elsewhere.
                new CustomFieldDeclarationCheckboxChanged(declarationOf(cell)).broadcast();
            }
        };

        public CustomFieldCheckboxCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            label = findView(R.id.key);
            checkBox = findView(R.id.text);
        }

        @Override
        protected void onCellBound() {
            label.setText(declarationOf(cell).getKey());
            // The checkbox is set from the stored text before the watcher and listener are
            // attached with this cell.
            checkBox.setChecked(cell.isChecked());
            CheckedChangeWatcher.attach(checkBox, cell, checkListener);
        }
    }

    public static class CustomFieldDeclarationCheckboxChanged extends FAINTENT {

        public CustomFieldDeclarationCheckboxChanged(CustomFieldDeclaration declaration) {
            putExtra("custom_field_declaration", declaration);
        }

        public CustomFieldDeclarationCheckboxChanged() {
        }
    }

    /**
     * Static accessor the view uses to reach the private declaration of its bound cell.
     */
    static CustomFieldDeclaration declarationOf(CustomFieldDeclarationCheckboxCell cell) {
        return cell.declaration;
    }
}
