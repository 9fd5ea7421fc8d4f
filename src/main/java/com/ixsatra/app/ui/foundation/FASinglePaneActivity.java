/*
 * Hosts one fragment at a time in content_frame. onCreate restores the current fragment from saved
 * state, or instantiates the class named by the fragment_class extra with the intent extras as
 * arguments, or else calls createInitialFragment. showFragment adds the first fragment and
 * replaces it later, tagging transactions bse_N. previousFragment records the outgoing fragment on
 * replace or back press, and onFragmentAttached unregisters it when the next one attaches.
 */
package com.ixsatra.app.ui.foundation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.StringUtils;

public abstract class FASinglePaneActivity extends FAActivity
{

	private boolean backStackEnabled;
	private Fragment currentFragment;

	private Fragment previousFragment;


	/**
	 * Tags run from bse_0 for the first fragment to one more than the back stack size after that,
	 * e.g. two entries give bse_3. A null fragment adds no operation but still clears
	 * currentFragment.
	 */
	private void commitFragment(Fragment fragment, Intent intent, boolean backStack)
	{
		if (intent != null && fragment != null) {
			fragment.setArguments(intent.getExtras());
		}

		final androidx.fragment.app.FragmentManager fm =  getSupportFragmentManager();
		final FragmentTransaction transaction =
				getSupportFragmentManager().beginTransaction();
		String tag;

		if (currentFragment == null) {
			tag = "bse_0";
			if (fragment != null) {
				transaction.add(
						R.id.content_frame,
						fragment,
						tag
				);
			}
		} else {
			tag = "bse_" + (fm.getBackStackEntryCount() + 1);
			previousFragment = currentFragment;

			if (fragment != null) {
				transaction.replace(
						R.id.content_frame,
						fragment,
						tag
				);
			}
		}

		currentFragment = fragment;
		if (backStack) {
			transaction.addToBackStack(tag);
		}
		// Set true after every commit, so the first fragment shown from onCreate stays off the
		// back stack while each later one is pushed; back from the second screen returns to the
		// first, and back from the first leaves the activity.
		backStackEnabled = true;
		try {
			// State loss is allowed so a commit after onSaveInstanceState does not throw; any
			// other failure is reported and the transaction is dropped.
			transaction.commitAllowingStateLoss();
		} catch(Exception e) {
			CrashReporting.recordException(e);
		}
	}

	/**
	 * Makes the attached fragment current and unregisters the previously shown fragment.
	 *
	 * @param fragment the attached fragment
	 */
	@Override
	public void onFragmentAttached(final Fragment fragment)
	{
		currentFragment = fragment;

		if (previousFragment != null) {
			final Object oldFragment = previousFragment;
			previousFragment = null;

			// Only FAFragment offers unregisterAll, so other fragment types are simply forgotten.
			if (oldFragment instanceof FAFragment) {
				((FAFragment) oldFragment).unregisterAll(this);
			}
		}

		super.onFragmentAttached(fragment);
	}


	@Override
	protected String getTitleText()
	{
		String title = "";
		if (currentFragment != null &&
				(currentFragment instanceof FAFragment) &&
				(currentFragment.getActivity() != null)) {
			title = ((FAFragment) currentFragment).getTitle();
		}

		// Falls back to "IxsaTra" when there is no FAFragment, it is detached, or its title is
		// blank.
		return StringUtils.isBlank(title) ? "IxsaTra" : title;
	}

	protected boolean usesDetailLayout()
	{
		return false;
	}

	protected boolean hidesToolbarShadow() { return false; }

	@Override
	protected void setupLayout()
	{
		super.setupLayout();
		if (hidesToolbarShadow())
		{
			View shadowView = findViewById(R.id.toolbar_shadow);
			if (shadowView != null)
				shadowView.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_toolbar_single_fragment;
	}

	@Override
	protected void onPreCreate()
	{
		super.onPreCreate();

		// Detail screens use a dialog style window with sync turned off; others get the full
		// screen theme.
		if (usesDetailLayout()) {
			configureDialogWindow();
			setSyncDisabled();
		} else {
			setTheme(R.style.AppTheme_Screen);
		}
	}

	@Override
	public void onBackPressed()
	{
		if (currentFragment != null) {
			// Marked so that the next onFragmentAttached call unregisters the fragment being left.
			previousFragment = currentFragment;
		}

		super.onBackPressed();
	}

	@SuppressWarnings("FieldCanBeLocal")
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The FragmentManager has already re-added this fragment after recreation, which is why
		// showFragment is skipped below when saved state exists.
		if (savedInstanceState != null) {
			currentFragment = getSupportFragmentManager().getFragment(
					savedInstanceState,
					"CURRENT_FRAGMENT_TAG"
			);
		}

		if (currentFragment == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Fragment> fragmentClass =
					(Class<? extends Fragment>) getIntent().getSerializableExtra("fragment_class");
			if (fragmentClass != null) {
				try {
					// Needs a public no-argument constructor; if instantiation fails the error is
					// printed, currentFragment stays null and createInitialFragment runs instead.
					currentFragment = fragmentClass.newInstance();

					Intent intent = getIntent();
					if (intent != null) {
						currentFragment.setArguments(intent.getExtras());
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		backStackEnabled = false;
		if (currentFragment == null) {
			createInitialFragment();
		} else {
			if (savedInstanceState == null) {
				showFragment(currentFragment, null);
			}
		}

		// Assumes the layout supplies an action bar; home, up and title are all hidden for detail
		// screens.
		if (usesDetailLayout()) {
			// Remove back/app-menu buttons.
			//noinspection ConstantConditions
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
		if (currentFragment != null) {
			// Uses the same key that onCreate reads when restoring.
			fragmentManager.putFragment(outState, "CURRENT_FRAGMENT_TAG", currentFragment);
		}

		super.onSaveInstanceState(outState);
	}

	protected void popBackStackAll()
	{
		// Pops every entry; the first fragment never went on the back stack, so it is what
		// remains.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void showFragment(Fragment fragment, Intent intent)
	{
		commitFragment(fragment, intent, backStackEnabled);
	}


	/**
	 * Called from onCreate when neither saved state nor the fragment_class extra produced a
	 * fragment.
	 */
	protected abstract void createInitialFragment();
}
