/*
 * Drives the new feature form. It loads cached contact values into the view, applies the email
 * requirement, validates title and email through the view, and sends a FeatureRequest through
 * FeatureRequestService with a PresenterCallback. The view is captured once from v in the
 * constructor. Methods that use it skip their work when it is null.
 */
package com.instabug.featuresrequest.ui.newfeature;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.settings.FeatureRequestSettings;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.user.UserManagerWrapper;
import com.instabug.library.util.threading.PoolProvider;

public class NewFeaturePresenter
        extends BasePresenter<NewFeatureContract.View> {

    /**
     * Filled by loadCachedValues. Until then getAppToken calls InstabugCore.j() directly.
     */
    private volatile String appToken = null;
    final NewFeatureContract.View view;

    public NewFeaturePresenter(NewFeatureContract.View view) {
        super(view);
        this.view = v.get();
        // get pooled email and name
        PoolProvider.u(this::loadCachedValues);
    }

    private void populateFields(String email, String name) {
        if (view != null) {
            view.setEmail(email);
            view.setName(name);
        }
    }

    private void submitFeatureRequest() {
        if (view != null) {
            InstabugCore.c0(view.getEmail());
            InstabugCore.d0(view.getName());
            view.showProgress();
            FeatureRequest featureRequest = new FeatureRequest(UserManagerWrapper.e(),
                    UserManagerWrapper.d(), InstabugCore.y());
            // getTitle is called twice here, and each call repeats its error handling. A null
            // title is stored as an empty string.
            featureRequest.setTitle(view.getTitle() != null ? view.getTitle() : "");
            featureRequest.setDescription(view.getDescription());

            if (Instabug.i() == null) return;

            FeatureRequestService.getInstance()
                    .sendFeatureRequest(featureRequest, new PresenterCallback(this, featureRequest));
        }
    }

    private void loadCachedValues() {
        // The same InstabugCore.j() value is cached as appToken and used for the email field, and
        // getSdkKey supplies the name. Both are read first and only then handed to PoolProvider.w
        // for populateFields.
        String email = appToken = InstabugCore.j();
        String name = getSdkKey();
        PoolProvider.w(() -> populateFields(email, name));
    }

    public void updateEmailRequirement() {
        if (view != null) {
            view.setEmailRequired(FeatureRequestSettings.getInstance()
                    .isEmailRequired());
        }
    }

    public void validateAndSubmit() {
        // getTitle runs first, so a blank title is flagged and nothing is sent. Example: email not
        // required and left empty means submit without validation. Not required but "abc" typed
        // means validateEmail fails and nothing is sent.
        if (view != null && view.getTitle() != null) {
            if (FeatureRequestSettings.getInstance()
                    .isEmailRequired() || view.getEmail().length() > 0) {
                if (view.validateEmail() != null) {
                    submitFeatureRequest();
                }
            } else {
                submitFeatureRequest();
            }
        }
    }

    public String getAppToken() {
        return (appToken != null) ? appToken
                : InstabugCore.j();
    }

    public String getSdkKey() {
        return InstabugCore.k();
    }
}
