package com.instabug.featuresrequest.ui.featuredetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.instabug.featuresrequest.models.Comment;
import com.instabug.featuresrequest.models.FeatureItem;
import com.instabug.library.util.threading.PoolProvider;

import java.util.List;

/**
 * Stand-in for the bug-reporting SDK's core: a feature's timeline. A comment shows two lines until
 * tapped (VoteRunnable toggles it), then in full.
 */
public class FeatureDetailsAdapter extends BaseAdapter {
    public interface Listener {
        void onItemToggled();
    }

    final Listener listener;
    private final List<FeatureItem> items;

    public FeatureDetailsAdapter(List<FeatureItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FeatureItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        FeatureItem item = getItem(position);
        if (item instanceof Comment) {
            Comment comment = (Comment) item;
            view.setText(comment.getCommenterName() + ": " + comment.getBody());
        }
        view.setMaxLines(item.isToggled() ? Integer.MAX_VALUE : 2);
        view.setOnClickListener(v -> PoolProvider.postMainThreadTask(new VoteRunnable(this, item)));
        return view;
    }
}
