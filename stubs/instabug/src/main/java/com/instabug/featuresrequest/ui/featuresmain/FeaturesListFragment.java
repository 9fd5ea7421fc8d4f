package com.instabug.featuresrequest.ui.featuresmain;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.cache.FeatureCache;
import com.instabug.featuresrequest.eventbus.FeatureEventBus;
import com.instabug.featuresrequest.listeners.SortChangeListener;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.ui.featuredetails.FeatureDetailsFragment;
import com.instabug.library.util.threading.PoolProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the bug-reporting SDK's core: a page of feature requests, sorted by votes or by last
 * update; a tap opens the feature's details.
 */
public abstract class FeaturesListFragment extends Fragment implements SortChangeListener {
    private boolean sortByTopRated;
    private ListView listView;
    private final List<FeatureRequest> features = new ArrayList<>();
    private final Consumer<FeatureRequest> onFeatureChanged = feature -> PoolProvider.runOnMainThread(this::refresh);

    protected static Bundle arguments(boolean sortByTopRated) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("sort_by_top_rated", sortByTopRated);
        return bundle;
    }

    /** Whether the list shows this request. */
    protected abstract boolean shows(FeatureRequest feature);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) sortByTopRated = getArguments().getBoolean("sort_by_top_rated");
        FeatureEventBus.getInstance().subscribe(onFeatureChanged);
    }

    @Override
    public void onDestroy() {
        FeatureEventBus.getInstance().unsubscribe(onFeatureChanged);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        listView.setOnItemClickListener((parent, view, position, id) -> openFeature(features.get(position)));
        refresh();
        return listView;
    }

    private void openFeature(FeatureRequest feature) {
        if (getActivity() == null) return;
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.instabug_fragment_container, FeatureDetailsFragment.newInstance(feature.getId()))
                .addToBackStack("feature_details").commit();
    }

    public List<FeatureRequest> getShownFeatures() {
        return new ArrayList<>(features);
    }

    public void refresh() {
        features.clear();
        for (FeatureRequest feature : FeatureCache.getAll()) {
            if (shows(feature)) features.add(feature);
        }
        features.sort(sortByTopRated ? Comparator.comparingInt(FeatureRequest::getVoteCount).reversed()
                : Comparator.comparingLong(FeatureRequest::getUpdatedAt).reversed());
        if (listView == null || getContext() == null) return;
        List<String> rows = new ArrayList<>();
        for (FeatureRequest feature : features) rows.add(feature.getTitle() + " (" + feature.getVoteCount() + ")");
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onSortChanged(boolean sortByTopRated) {
        this.sortByTopRated = sortByTopRated;
        refresh();
    }
}
