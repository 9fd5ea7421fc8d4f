/*
 * Drives the feature details screen: toggling the user's vote on a feature and fetching the
 * feature's timeline. A vote toggle flips the voted flag and count, records a vote state, writes
 * the feature to the local cache, triggers a service sync and posts the feature on the event bus,
 * and only then tells the view to redraw. Fetching runs on an IO pool thread through the timeline
 * repository, with this presenter as its callback. A successful response is handed to the main
 * thread inside HandleResponseRunnable.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.cache.FeatureCache;
import com.instabug.featuresrequest.eventbus.FeatureEventBus;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.models.FeatureResponse;
import com.instabug.featuresrequest.models.VoteState;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.network.timelinerepository.RequestCallback;
import com.instabug.featuresrequest.network.timelinerepository.TimelineRepository;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONException;

public class FeatureDetailsPresenter extends BasePresenter implements RequestCallback<FeatureResponse> {

    final FeatureDetailsView view;
    private TimelineRepository timelineRepository;

    /**
     * Constructor
     */
    public FeatureDetailsPresenter(FeatureDetailsView view) {
        super(view);

        this.view = (FeatureDetailsView) viewReference.get();
        // The repository is obtained only when the view context, cast to Fragment, has an Android
        // Context; otherwise it stays null and fetchFeature does nothing. The check uses the
        // constructor argument, not the field read from viewReference.
        if (view.getViewContext() != null && ((Fragment) view.getViewContext()).getContext() != null) {
            timelineRepository = TimelineRepository.getInstance();
        }
    }

    public void onBackPressed() {
        if (view != null) {
            view.navigateBack();
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void toggleVote(final FeatureRequest feature) {

        // Flipping is symmetric: a voted feature with 5 votes becomes unvoted with 4, and toggling
        // again restores voted with 5.
        if (feature.isVoted()) {
            feature.setVoted(false);
            feature.setVoteCount(feature.getVoteCount() - 1);
            markUnvoted(feature);
        } else {
            feature.setVoted(true);
            feature.setVoteCount(feature.getVoteCount() + 1);
            markVotedUp(feature);
        }

        // refreshes ui
        if (view != null) {
            view.updateVote(feature);
        }
    }

    /**
     * markUnvoted and markVotedUp differ only in the vote state they record; both then cache, sync
     * and broadcast the same feature object.
     */
    private void markUnvoted(FeatureRequest feature) {
        feature.setVoteState(VoteState.USER_UN_VOTED);
        try {
            FeatureCache.update(feature);
        } catch (JSONException e) {
            // ignore
        }
        // A failed cache write does not stop the sync and the event post that follow.
        refreshFeatureList();
        FeatureEventBus.getInstance().post(feature);
    }

    private void markVotedUp(FeatureRequest feature) {
        feature.setVoteState(VoteState.USER_VOTED_UP);
        try {
            FeatureCache.update(feature);
        } catch (JSONException e) {
            // ignore
        }
        refreshFeatureList();
        FeatureEventBus.getInstance().post(feature);
    }

    private void refreshFeatureList() {

        if (view == null) {
            return;
        }
        //noinspection ConstantConditions
        if (((Fragment) view.getViewContext()).getContext() == null) return;
        FeatureRequestService.getInstance().sync();
    }


    /**
     * Fetches the feature with the given id in the background;
     * the result is delivered to this presenter's callbacks
     */
    public void fetchFeatureInBackground(final long featureID) {
        // fetchFeature runs on an IO pool thread rather than the caller's thread.
        PoolProvider.postIOTask(
                new Runnable() {
                    @Override
                    public void run() {
                        fetchFeature(featureID);
                    }
                }
        );
    }

    private void fetchFeature(final long featureID) {
        // This presenter is passed as the RequestCallback, so the result comes back through
        // onSuccess or onError.
        if (timelineRepository != null)
            timelineRepository.fetchTimeline(featureID, this);
    }

    @Override
    public void onError(Throwable th) {
        // Failures only print the stack trace; the view is left as it was.
        th.printStackTrace();
    }

    @Override
    public void onSuccess(FeatureResponse featureResponse) {
        handleResponse(featureResponse);
    }

    /**
     * Posts the handling of the fetched response to the main thread
     */
    public void handleResponse(@NonNull final FeatureResponse newFeature) {
        // The presenter and the response are wrapped in HandleResponseRunnable, so handling runs
        // on the main thread whatever thread delivered onSuccess.
        PoolProvider.postMainThreadTask(
                new HandleResponseRunnable(this,newFeature)

        );

    }


}
