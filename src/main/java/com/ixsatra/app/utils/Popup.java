/*
 * An Intent subclass, built through BuildableIntent, that carries popup text in its extras and
 * launches a popup activity from an activity or a fragment. Text arrives as a string array under
 * "error_strings" or as a resource id under "error_strings_id". applyErrorStrings turns the id
 * into strings from the launching activity's resources just before launch, so the started activity
 * receives "error_strings". A request code of 0 means no result is wanted and goes to startPopup,
 * which opens PopupActivity whatever class was asked for. If the host activity is gone or
 * finishing, a PopupBailedOutException is reported to CrashReporting and nothing starts.
 */
package com.ixsatra.app.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.ui.PopupActivity;
import com.ixsatra.app.ui.PopupInputActivity;
import com.ixsatra.app.ui.foundation.AlertDialogActivity;

public class Popup extends BuildableIntent<Popup> {

    /**
     * Built only so that a bail-out can be reported; this class never throws it.
     */
    public static class PopupBailedOutException extends Exception {
        public PopupBailedOutException(String message) {
            super(message);
        }
    }

    private void startDialogForActivity(Activity activity, int requestCode, Class<? extends AlertDialogActivity> clazz){
        if (activity == null || activity.isFinishing()) {
            PopupBailedOutException ex = new PopupBailedOutException("Fragment has already lost its parent activity so, bail.");
            CrashReporting.logException(ex);
            return;
        }

        // With code 0 the clazz argument is not used: startPopup always targets PopupActivity.
        if (requestCode == 0) {
            startPopup(activity);
        } else {
            applyErrorStrings(activity);
            setClass(activity.getApplicationContext(), clazz);
            activity.startActivityForResult(this, requestCode);
        }
    }

    private void startDialogForFragment(Fragment fragment, int requestCode,  Class<? extends AlertDialogActivity> clazz){
        Activity parentActivity = fragment.getActivity();
        if (parentActivity == null || parentActivity.isFinishing()) {
            PopupBailedOutException ex = new PopupBailedOutException("Fragment has already lost its parent activity so, bail.");
            CrashReporting.logException(ex);
            return;
        }

        if (requestCode == 0) {
            startPopup(parentActivity);
        } else {
            applyErrorStrings(fragment.getActivity());
            setClass(fragment.getActivity().getApplicationContext(), clazz);
            // Started through the fragment, so the result is delivered to the fragment's
            // onActivityResult.
            fragment.startActivityForResult(this, requestCode);
        }
    }

    private void applyErrorStrings(Activity containingActivity) {
        String[] errorStrings= getStringArrayExtra("error_strings");
        if (errorStrings == null) {
            int resID = getIntExtra("error_strings_id", 0);
            errorStrings= containingActivity.getResources().getStringArray(resID);
        }

        //Keep the string array in the extras
        putExtra("error_strings", errorStrings);
    }

    public Popup() {
    }

    public Popup(int errorStringsId) {
        this.putExtra("error_strings_id", errorStringsId);
    }

    public Popup(int errorStringsId, int iconId) {
        this.putExtra("error_strings_id", errorStringsId);
        this.putExtra("icon_id", iconId);
    }

    public Popup(String[] errorStrings) {
        this.putExtra("error_strings", errorStrings);
    }

    public void showPopup(Activity activity, int requestCode) {
        startDialogForActivity(activity, requestCode, PopupActivity.class);
    }

    public void showPopupFromFragment(Fragment fragment, int requestCode) {
        startDialogForFragment(fragment, requestCode, PopupActivity.class);
    }
    public void showInputPopup(Activity activity, int requestCode) {
        startDialogForActivity(activity, requestCode, PopupInputActivity.class);
    }

    public void showInputPopupFromFragment(Fragment fragment, int requestCode) {
        startDialogForFragment(fragment, requestCode, PopupInputActivity.class);
    }

    public void startPopup(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            PopupBailedOutException ex = new PopupBailedOutException("Fragment has already lost its parent activity so, bail.");
            CrashReporting.logException(ex);
            return;
        }

        applyErrorStrings(activity);
        setClass(activity.getApplicationContext(), PopupActivity.class);
        activity.startActivity(this);
    }

    /**
     * Copies another intent into this popup and returns this for chaining; a null intent changes
     * nothing.
     */
    public Popup fillInFromIntent(Intent intent) {
        if (intent != null) {
            // The action is set explicitly because fillIn with flags 0 copies the action only when
            // this intent has none.
            this.setAction(intent.getAction());
            super.fillIn(intent, 0);
        }
        return this;
    }
}
