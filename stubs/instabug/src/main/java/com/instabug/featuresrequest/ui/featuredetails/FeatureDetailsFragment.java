package com.instabug.featuresrequest.ui.featuredetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.models.FeatureResponse;
import com.instabug.featuresrequest.ui.addcomment.AddCommentFragment;

/**
 * Stand-in for the bug-reporting SDK's core: one feature request: its title, description and votes
 * (the vote button toggles the user's vote), its comments, and a button opening the comment form.
 */
public class FeatureDetailsFragment extends Fragment implements FeatureDetailsView {
    private FeatureDetailsPresenter presenter;
    private FeatureRequest feature;
    private long featureId;
    private TextView titleView;
    private TextView descriptionView;
    private Button voteButton;
    private ListView timelineView;

    public static FeatureDetailsFragment newInstance(long featureId) {
        FeatureDetailsFragment fragment = new FeatureDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("featureId", featureId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) featureId = getArguments().getLong("featureId");
        getParentFragmentManager().setFragmentResultListener("comment_added", this,
                (key, result) -> presenter.fetchFeatureInBackground(featureId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        root.setBackgroundColor(0xFFFFFFFF);
        titleView = new TextView(getContext());
        descriptionView = new TextView(getContext());
        voteButton = new Button(getContext());
        voteButton.setOnClickListener(v -> {
            if (feature != null) presenter.toggleVote(feature);
        });
        Button commentButton = new Button(getContext());
        commentButton.setText(R.string.feature_request_comments);
        commentButton.setOnClickListener(v -> getParentFragmentManager().beginTransaction()
                .add(R.id.instabug_fragment_container, AddCommentFragment.newInstance(featureId))
                .addToBackStack("add_comment").commit());
        timelineView = new ListView(getContext());
        root.addView(titleView);
        root.addView(descriptionView);
        root.addView(voteButton);
        root.addView(commentButton);
        root.addView(timelineView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        presenter = new FeatureDetailsPresenter(this);
        presenter.fetchFeatureInBackground(featureId);
        return root;
    }

    @Override
    public Object getViewContext() {
        return this;
    }

    @Override
    public void navigateBack() {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void updateVote(FeatureRequest feature) {
        this.feature = feature;
        voteButton.setText(getString(R.string.feature_request_vote) + " (" + feature.getVoteCount() + ")");
        voteButton.setSelected(feature.isVoted());
    }

    @Override
    public void showTimeline(FeatureResponse response) {
        if (getContext() == null) return;
        titleView.setText(response.getFeature().getTitle());
        descriptionView.setText(response.getFeature().getDescription());
        updateVote(response.getFeature());
        FeatureDetailsAdapter[] adapter = new FeatureDetailsAdapter[1];
        adapter[0] = new FeatureDetailsAdapter(response.getTimeline(), () -> adapter[0].notifyDataSetChanged());
        timelineView.setAdapter(adapter[0]);
    }

    public FeatureRequest getFeature() {
        return feature;
    }

    public ListView getTimelineView() {
        return timelineView;
    }
}
