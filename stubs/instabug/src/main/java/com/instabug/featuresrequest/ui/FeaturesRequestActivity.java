package com.instabug.featuresrequest.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.ui.featuresmain.FeaturesMainFragment;

/**
 * Stand-in for the bug-reporting SDK's core: hosts the feature-request screens, the features main
 * screen first; screens opened from it go on the back stack.
 */
public class FeaturesRequestActivity extends AppCompatActivity {
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.IbTheme);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.instabug_fragment_container);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.instabug_fragment_container, new FeaturesMainFragment()).commitNow();
        }
    }

    private FeaturesMainFragment mainFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeaturesMainFragment) return (FeaturesMainFragment) fragment;
        }
        return null;
    }

    /** Back from the comment form to the feature, whose timeline is fetched again. */
    public void notifyCommentAdded() {
        getSupportFragmentManager().setFragmentResult("comment_added", new Bundle());
    }

    /** The new request was sent: back to the lists, showing "My features". */
    public void onFeatureRequestAdded() {
        getSupportFragmentManager().popBackStack();
        FeaturesMainFragment main = mainFragment();
        if (main != null) main.refreshLists();
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }
}
