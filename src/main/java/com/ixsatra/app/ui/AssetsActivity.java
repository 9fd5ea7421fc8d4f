/*
 * Shows an assets list (AssetsFragment) next to an asset detail (AssetFragment) in the dual-pane
 * base activity. Both fragments receive the launching intent's extras as their arguments, and no
 * subtitle is shown.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.ui.foundation.FADualPaneActivity;

import java.util.ArrayList;
import java.util.List;

public class AssetsActivity extends FADualPaneActivity {
	@Override
	protected void initActivityState(Bundle savedState) {
	}

	@Override
	protected List<Fragment> createFragments() {
		List<Fragment> res = new ArrayList<Fragment>();
		
		AssetsFragment frag = new AssetsFragment();
		frag.setArguments(getIntent().getExtras());
		res.add(frag);
		
		AssetFragment detailFrag = new AssetFragment();
		detailFrag.setArguments(getIntent().getExtras());
		res.add(detailFrag);

		return res;
	}

	@Override
	protected boolean showsSubtitle() {
		return false;
	}
}
