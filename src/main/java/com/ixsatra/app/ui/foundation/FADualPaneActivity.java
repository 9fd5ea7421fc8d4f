/*
 * Abstract activity that keeps a left and a right fragment in the two containers of its dual-pane
 * layout. It restores them from saved state, or builds them from fragment classes named in the
 * launching intent, or falls back to createFragments. showFragments adds or replaces both panes in
 * one transaction and tags them by back-stack depth. It also keeps the replaced fragments, so that
 * onFragmentAttached can unregister their menu items when the next fragment attaches. The toolbar
 * title joins the titles of the two panes.
 */
package com.ixsatra.app.ui.foundation;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

public abstract class FADualPaneActivity extends FAActivity {

    /**
     * The fragments shown in each container now; they are saved and restored through the
     * FragmentManager when the activity is recreated.
     */
    private Fragment leftFragment, rightFragment;
    /**
     * Fragments just replaced by showFragments, held only until the next onFragmentAttached.
     */
    private Fragment previousLeftFragment, previousRightFragment;

    private void showFragments(Fragment left, Fragment right, Intent intent, boolean init, boolean saveToBackStack) {

        // Tags come from the back-stack depth. Without a new entry the count is lowered by one, so
        // the prefix matches the entry now on top. For example, with 2 entries, saving gives
        // "bse_2", which also names the new entry, and not saving gives "bse_1". At depth 0
        // without saving, the prefix is "bse_-1".
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (!saveToBackStack)
            backStackCount--;

        String prefix = "bse_" + backStackCount;
        String tagLeft = prefix + "_left";
        String tagRight = prefix + "_right";

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // On first setup both panes are added, and the right pane is optional. Otherwise a pane is
        // replaced only when its fragment differs by equals, so passing the current fragment again
        // leaves that pane alone.
        if (init) {
            if (intent != null)
                left.setArguments(intent.getExtras());
            ft.add(R.id.fragment_container_left, left, tagLeft);
            if (right != null) {
                if (intent != null)
                    right.setArguments(intent.getExtras());
                ft.add(R.id.fragment_container_right, right, tagRight);
            }
        }
        else {
            if (!left.equals(leftFragment)) {
                if (intent != null)
                    left.setArguments(intent.getExtras());
                // The old fragment is recorded before the replace, so its menu items can be
                // unregistered on the next attach.
                previousLeftFragment = leftFragment;
                ft.replace(R.id.fragment_container_left, left, tagLeft);
            }
            if (!right.equals(rightFragment)) {
                if (intent != null)
                    right.setArguments(intent.getExtras());
                previousRightFragment = rightFragment;
                ft.replace(R.id.fragment_container_right, right, tagRight);
            }
        }

        leftFragment = left;
        rightFragment = right;

        if (saveToBackStack)
            ft.addToBackStack(prefix);

        try {
            // The commit is allowed even after state has been saved. Any exception is sent to
            // crash reporting instead of crashing the activity.
            ft.commitAllowingStateLoss();
        }
        catch (Exception ex) {
            CrashReporting.recordException(ex);
        }
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
        // The previous fragments are cleared before notifying, so each unregisters its menu items once, on
        // the next attach.
        Fragment previousLeft = null, previousRight = null;

        if (previousLeftFragment != null) {
            previousLeft = previousLeftFragment;
            previousLeftFragment = null;
        }
        if (previousRightFragment != null) {
            previousRight = previousRightFragment;
            previousRightFragment = null;
        }

        // Only FAFragment instances have menu items to unregister.
        if (previousLeft != null && (previousLeft instanceof FAFragment))
            ((FAFragment) previousLeft).unregisterAll(this);

        if (previousRight != null && (previousRight instanceof FAFragment))
            ((FAFragment) previousRight).unregisterAll(this);

        super.onFragmentAttached(fragment);
    }

    @Override
    protected String getTitleText() {

        // Example: left "Jobs" and right "Details" give "Jobs - Details". An empty left with right
        // "Details" gives "Details". Both empty gives "IxsaTra". Titles are read only from
        // fragments attached to an activity.
        String title = "";

        // Get the left title
        if (leftFragment != null && (leftFragment instanceof FAFragment) && leftFragment.getActivity() != null) {
            title = ((FAFragment) leftFragment).getTitle();
        }

        // Get the right title
        if (rightFragment != null && (rightFragment instanceof FAFragment)) {

            String titleRight = "";
            if (rightFragment.getActivity() != null) {
                titleRight = ((FAFragment) rightFragment).getTitle();
            }

            if (!StringUtils.isEmpty(titleRight)) {
                title += ((!StringUtils.isEmpty(title)) ? " - " + titleRight : titleRight);
            }
        }

        if (StringUtils.isEmpty(title)) {
            title = "IxsaTra";
        }

        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        boolean init = true;
        // On recreation both fragments come back from the saved state and already sit in their
        // containers, so showFragments is not called below.
        if (savedInstanceState != null) {

            FragmentManager fm = getSupportFragmentManager();
            leftFragment = fm.getFragment(savedInstanceState, "CURRENT_FRAGMENT_LEFT_TAG");
            rightFragment = fm.getFragment(savedInstanceState, "CURRENT_FRAGMENT_RIGHT_TAG");

            init = false;
        }

        if (leftFragment == null) {

            // The intent may name each pane's fragment class. Each is created with its no-arg
            // constructor and gets all intent extras as arguments. A creation failure is only
            // printed and leaves that pane null for the fallback below.
            Class<? extends Fragment> classFragmentLeft = (Class<? extends Fragment>) getIntent().getSerializableExtra("fragment_left_class");
            Class<? extends Fragment> classFragmentRight = (Class<? extends Fragment>) getIntent().getSerializableExtra("fragment_right_class");

            if (classFragmentLeft != null) {
                try {
                    leftFragment = classFragmentLeft.newInstance();

                    Intent intent = getIntent();
                    if (intent != null)
                        leftFragment.setArguments(intent.getExtras());
                }
                catch (InstantiationException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            if (classFragmentRight != null) {
                try {
                    rightFragment = classFragmentRight.newInstance();

                    Intent intent = getIntent();
                    if (intent != null)
                        rightFragment.setArguments(intent.getExtras());
                }
                catch (InstantiationException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        List<Fragment> fragments = null;

        // createFragments is called at most once. Element 0 fills the left pane, and element 1,
        // when present, fills the right.
        if (leftFragment == null) {
            fragments = createFragments();

            leftFragment = fragments.get(0);
        }

        if (rightFragment == null) {

            if (fragments == null) {
                fragments = createFragments();
            }

            if (fragments.size() > 1) {
                rightFragment = fragments.get(1);
            }
        }

        // Only a fresh creation shows the fragments, and it adds no back-stack entry.
        if (savedInstanceState == null) {
            showFragments(leftFragment, rightFragment, null, init, false);
        }
    }

    /**
     * Used only when the intent does not supply a pane. Element 0 becomes the left fragment, so
     * the list needs at least one element; element 1 is the optional right fragment.
     */
    protected abstract List<Fragment> createFragments();

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // These keys are the ones onCreate reads back on recreation.
        FragmentManager fm = getSupportFragmentManager();
        if (leftFragment != null) {
            fm.putFragment(outState, "CURRENT_FRAGMENT_LEFT_TAG", leftFragment);
        }
        if (rightFragment != null) {
            fm.putFragment(outState, "CURRENT_FRAGMENT_RIGHT_TAG", rightFragment);
        }

        super.onSaveInstanceState(outState);
    }

    public boolean isRightPane(Fragment f) {
        // Compares identity, unlike the equals check in showFragments.
        return f == rightFragment;
    }

    public void setRightFragment(Fragment fr, Intent intent) {
        // The left pane is unchanged, and no back-stack entry is added, so the tag prefix reuses
        // the current top's depth. Extras from a non-null intent become the new fragment's
        // arguments.
        showFragments(leftFragment, fr, intent, false, false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_dual_pane_with_toolbar;
    }
}
