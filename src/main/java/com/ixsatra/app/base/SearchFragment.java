/*
 * Base fragment that puts a search action into the options menu. It stores every typed or
 * submitted query in the query field and then calls onQueryChanged. Subclasses implement that
 * reaction and can turn search off by overriding isSearchEnabled, which keeps the inherited menu
 * handling instead.
 */
package com.ixsatra.app.base;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;

import androidx.core.view.MenuItemCompat;

public abstract class SearchFragment extends Fragment {

  /**
   * Called after a new search query has been stored
   */
  public abstract void onQueryChanged();

  /**
   * Holds the latest text from the search view; it stays null until the first query event arrives.
   */
  protected String query = null;


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (isSearchEnabled()) {
      if (menu != null) {
        // Clears the existing items so the menu holds only the search entry inflated next.
        menu.clear();
      }

      inflater.inflate(R.menu.menu_search, menu);

      setupSearchView(menu);
    } else {
      super.onCreateOptionsMenu(menu, inflater);
    }
  }

  /**
   * search should be enabled unless overridden
   */
  protected boolean isSearchEnabled() {
    return true;
  }

  /**
   * Tints the search icon and listens for search queries
   */
  protected void setupSearchView(Menu menu) {
    MenuItem item = menu.findItem(R.id.menu_item_search);
    // The icon is tinted white with SRC_ATOP, which keeps its shape and replaces its colour.
    Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_action_action_search);
    icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
    item.setIcon(icon);

    ((SearchView) MenuItemCompat.getActionView(item)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String newText) {
        query = newText;

        onQueryChanged();

        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        query = newText;

        onQueryChanged();

        return false;
      }
    });
  }

}
