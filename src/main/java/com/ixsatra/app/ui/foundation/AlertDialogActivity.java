/*
 * Hosts a single dialog fragment on an otherwise invisible activity: the window background is made
 * transparent, the action bar is hidden, and the fragment supplied by the subclass is shown under
 * one tag. The fragment is saved with the instance state. The nested fragment class finishes the
 * activity when its dialog is dismissed, so closing the dialog closes the screen.
 */
package com.ixsatra.app.ui.foundation;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class AlertDialogActivity extends AppCompatActivity {
	
	private AlertDialogFragment fragment; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
	    FragmentManager fm = getSupportFragmentManager();
        getSupportActionBar().hide();
        // Shows a new dialog only on first creation or when no fragment was saved, so recreation
        // after a configuration change keeps one dialog instead of stacking two.
        if (savedInstanceState == null || fm.getFragment(savedInstanceState,"FRAGMENT_TAG") == null ) {
            fragment = createDialogFragment();
            fragment.show(fm, "FRAGMENT_TAG");
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    FragmentManager fm = getSupportFragmentManager();
	    Fragment fragment = fm.findFragmentByTag("FRAGMENT_TAG");
	    if (fragment != null) {
            fm.putFragment(outState,"FRAGMENT_TAG",fragment);
	    }
	    super.onSaveInstanceState(outState);
	}
	
	protected abstract AlertDialogFragment createDialogFragment();
	
	public static class AlertDialogFragment extends DialogFragment {
		
		/** activity destroys when dialog dismisses */
		@Override
		public void onDismiss(DialogInterface dialog) {
		    super.onDismiss(dialog);
		    Activity activity = getActivity();
		    if (activity != null) {
		        activity.finish();
		    }
		}
	}
}
