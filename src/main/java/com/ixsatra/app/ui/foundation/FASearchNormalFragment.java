/*
 * A cell fragment that registers search handlers and, on resume in a non-compact layout, restores
 * the saved search text or collapses the search field before the rest of the resume work.
 */
package com.ixsatra.app.ui.foundation;

import com.ixsatra.app.utils.StringUtils;

public abstract class FASearchNormalFragment extends FANormalFragment
{

	public FASearchNormalFragment()
	{
	}

	@Override
	protected void registerIntentReceivers()
	{
		super.registerIntentReceivers();

		registerSearchHandlers();
	}

	protected String getSearchQuery()
	{
		return transientState.searchText;
	}

	@Override
	public void onResume()
	{
		if (getFaActivity() != null && !isCompactLayout()) {
			final String searchQuery = getSearchQuery();

			if (!StringUtils.isBlank(searchQuery)) {
				getFaActivity().searchWithDelay(searchQuery);
			} else {
				getFaActivity().collapseSearch();
			}
		}

		super.onResume();
	}
}
