package com.instabug.featuresrequest.ui.addcomment;

import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.models.Comment;
import com.instabug.featuresrequest.network.timelinerepository.RequestCallback;
import com.instabug.featuresrequest.network.timelinerepository.TimelineRepository;
import com.instabug.featuresrequest.settings.FeatureRequestSettings;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONObject;

public class AddCommentPresenter extends BasePresenter implements RequestCallback {

    /**
     * volatile because it is written by a background task and read by readUserInfo on another
     * background task.
     */
    private volatile String cachedEmail;
    private TimelineRepository timelineRepository;
    final AddCommentView view;

    public AddCommentPresenter(AddCommentView view) {
        super(view);
        // The email is cached off the main thread as soon as the presenter exists, ahead of
        // loadUserInfo.
        PoolProvider.runInBackground(this::cacheUserEmail);
        this.view = (AddCommentView) viewReference.get();
        // The cast requires getViewContext() to be a Fragment. The repository stays null
        // otherwise, and postComment then sends no request.
        if (view.getViewContext() != null && ((Fragment) view.getViewContext()).getContext() != null) {
            this.timelineRepository = TimelineRepository.getInstance();
        }
    }

    /**
     * Fill the views with the required user info
     */
    private void fillViewFields(String name, String email) {
        if (view == null) return;

        view.setName(name);
        view.setEmail(email);
    }

    /**
     * Read user info in background then report back the result on the main thread
     */
    private void readUserInfo() {
        // Both values are read on the background thread. Only the widget updates are posted to the
        // main thread.
        final String name = getUserName();
        final String email = getUserEmail();
        PoolProvider.runOnMainThread(() -> fillViewFields(name, email));
    }

    private void cacheUserEmail() {
        cachedEmail = InstabugCore.getUserEmail();
    }

    public String getUserEmail() {
        // Falls back to a direct read when the background cache has not been filled yet.
        return cachedEmail != null ? cachedEmail : InstabugCore.getUserEmail();
    }

    /**
     * Get the user name provided by the developer
     */
    public String getUserName() {
        return InstabugCore.getUserName();
    }

    /**
     * Detect whether e-mail is required to use features requests or not
     */
    public boolean isEmailRequired() {
        // Read from settings on every call, so a change applies at the next submit.
        return FeatureRequestSettings.getInstance().isEmailRequired();
    }

    /**
     * Reads the user info in background and fills the view fields
     */
    public void loadUserInfo() {
        PoolProvider.runInBackground(this::readUserInfo);
    }

    /**
     * Refresh e-mail field to reflect the user settings
     */
    public void refreshEmailHint() {
        if (view != null) {
            view.setEmailRequired(FeatureRequestSettings.getInstance().isEmailRequired());
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // View work is posted to the main thread whichever thread delivers the callback.
        PoolProvider.runOnMainThread(new SubmitErrorRunnable(this));
    }

    @Override
    public void onSuccess(Object o) {
        // The result must be a JSONObject, or this cast throws. handleSuccess ignores its content.
        handleSuccess((JSONObject) o);
    }

    /**
     * Handles a successful comment submission on the main thread.
     *
     * @param object the response of the request
     */
    public void handleSuccess(final JSONObject object) {
        PoolProvider.runOnMainThread(new SubmitSuccessRunnable(this));
    }

    /**
     * Submit button handler, validates the input and posts the comment.
     */
    public void submit() {
        if (view != null) {
            view.validateAndSubmit();
        }
    }

    /**
     * Cancel button handler
     */
    public void goBack() {
        if (view != null)
            view.goBack();
    }

    public void postComment(Comment comment) {
        // Cache the latest entered name and email before posting.
        if (view != null) {
            // readUserInfo reads these values back, so the next comment form opens prefilled with
            // them.
            InstabugCore.setUserName(view.getName());
            InstabugCore.setUserEmail(view.getEmail());
            view.showProgress();
        }

        if (timelineRepository != null) {
            timelineRepository.addComment(comment, this);
        }
    }
}
