/*
 * Shows a checklist of custom field declarations. Position 0 is a header row with a select-all
 * box, and each later position is one field row with a title and a checkbox. Checked state is read
 * from a CheckboxCommunicatorCustomFields listener, and clicks are reported to it. The listener is
 * held in a static field, so all instances and view holders share the one set by the most recently
 * constructed adapter. Binding tags each field checkbox with its declaration's uuid, and a view
 * holder's click handlers use that tag to tell the header from a field row.
 */
package com.ixsatra.app.data.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.CheckboxCommunicatorCustomFields;
import com.ixsatra.app.utils.CustomFieldDeclaration;

import java.util.List;

public class CustomFieldsDataAdapter extends RecyclerView.Adapter<CustomFieldsDataAdapter.ViewHolder> {

    private List<CustomFieldDeclaration> declarations;
    private static CheckboxCommunicatorCustomFields listener;


    public CustomFieldsDataAdapter(List<CustomFieldDeclaration> customFieldDeclarations,CheckboxCommunicatorCustomFields listener) {
        this.declarations = customFieldDeclarations;
        CustomFieldsDataAdapter.listener = listener;
    }


    @Override
    public int getItemCount() {
        // The header occupies position 0 of declarations, so the element at index 0 is never shown
        // as a field; a list of three declarations yields one header and two field rows.
        return declarations.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return 0;
        else
            return 1;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position 0 is the header: its checkbox shows listener.isAllChecked() and its tag is
        // never set here.
        if (position > 0) {
            holder.titleView.setText( declarations.get(position).getKey());
            holder.checkBox.setChecked(listener.isFieldChecked(declarations.get(position).getUuid()));
            holder.checkBox.setTag(declarations.get(position).getUuid());
            holder.declaration=declarations.get(position);
        } else {
            holder.checkBox.setChecked(listener.isAllChecked());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        // Type 1 is a field row using the checkbox layout; type 0 is the header layout.
        if (viewType == 1)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_item_layout,null);
        else
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item_layout,null);

        return new ViewHolder(v);
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    static CheckboxCommunicatorCustomFields getListener() {
        return listener;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public CheckBox checkBox;
        public CustomFieldDeclaration declaration;

        public ViewHolder(View itemView) {

            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            checkBox = itemView.findViewById(R.id.check_box);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null tag marks the header checkbox; the final false tells the listener
                    // that the checkbox itself was tapped.
                    if (checkBox.getTag() == null) {
                        listener.onCheckChanged(checkBox, false);
                    } else {
                        listener.onCustomFieldChecked(declaration, checkBox, false);
                    }
                }
            });

            // Taps on the row's root view report true as the final argument, which distinguishes
            // them from direct checkbox taps.
            itemView.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkBox.getTag() == null) {
                        listener.onCheckChanged(checkBox, true);
                    } else {
                        listener.onCustomFieldChecked(declaration, checkBox, true);
                    }
                }
            });
        }
    }

}
