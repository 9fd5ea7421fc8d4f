package unnamed;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter of the stepper activities: one page per step fragment. The activities keep their
 * step fragments and call into them while other steps show, so pages stay in the manager.
 */
public abstract class StepperPagerAdapter extends FragmentPagerAdapter {

	public StepperPagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
