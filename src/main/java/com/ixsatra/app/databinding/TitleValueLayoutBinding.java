/*
 * Holds typed references to the title and value text views of the title_value layout; inflate
 * builds the view tree and hands it to bind, while bind can also wrap an existing view, and both
 * return an instance only once both children are found.
 */
package com.ixsatra.app.databinding;

import com.ixsatra.app.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

public final class TitleValueLayoutBinding {
    public final TextView title;

    public final TextView value;

    private TitleValueLayoutBinding(LinearLayout rootView, TextView title, TextView value) {
        this.title = title;
        this.value = value;
    }

    public static TitleValueLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                  boolean attachToParent) {
        // Inflating without attaching lets bind receive the layout's own root; attachment, when
        // requested, is done separately by addView.
        View root = inflater.inflate(R.layout.title_value_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Title is checked before value, so when both are missing the exception names title; a root
     * that is not a LinearLayout fails on the cast.
     */
    public static TitleValueLayoutBinding bind(View rootView) {
        int id;
        TextView title = (TextView)ViewBindings.findChildViewById(rootView, R.id.title);
        if (title != null) {
            TextView value = (TextView)ViewBindings.findChildViewById(rootView, R.id.value);
            if (value != null)
                return new TitleValueLayoutBinding((LinearLayout)rootView, title, value);
            id = R.id.value;
        } else {
            id = R.id.title;
        }
        // Turns the missing integer ID into its resource name, so the exception message identifies
        // which child view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
