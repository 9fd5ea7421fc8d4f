/*
 * Base activity for screens that list models through a ModelListFragment, which is handed in with
 * setModelListFragment. It keeps the selected model uuid and the search query across recreation
 * through the saved state bundle. On resume it opens the selected model in the detail pane when
 * the subclass says the model is selectable. Results for request codes 98, 99 and 100 update the
 * selection, flag the fragment for reload and restart its loader with the current search query.
 * Subclasses decide which models are selectable and how to open them.
 */
package com.ixsatra.app.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixsatra.app.jobs.JobBaseActivity;
import com.ixsatra.app.listeners.ModelListFragmentListener;

public abstract class ModelListActivity extends JobBaseActivity implements ModelListFragmentListener {

  /**
   * May be null until a subclass or the fragment calls setModelListFragment, which is why every
   * use is guarded.
   */
  private ModelListFragment modelListFragment;

  private String selectedUuid;

  private String searchQuery;

  private final String SELECTED_MODEL_UUID_KEY = "selectedModelUuid";

  private final String SEARCH_QUERY_KEY = "searchQuery";

  /**
   * May receive null when nothing is selected, for example on first launch in onResume.
   */
  public abstract boolean isModelSelectable(String modelUuid);

  public abstract void openModel(String modelUuid);

  @Override
  public boolean isJobActivity() { return false; }

  @Override
  public void refreshData() {
    if (modelListFragment != null) {
      modelListFragment.restartLoader(modelListFragment != null ? modelListFragment.getSearchQuery() : null);
    }

    updateActionBarTitles();
  }

  @Override
  public String getTitleText() {
    return null;
  }

  @Override
  public String getSubtitleText() {
    return null;
  }

  @Override
  public void onModelSelected(String modelType, String modelUUid) {
    // Only records the uuid; any reload or scrolling is left to the lifecycle and result handlers.
    selectedUuid = modelUUid;
  }

  @Override
  public boolean hasNavigationDrawer() {
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 98:
      case 99:
        // Any result other than cancel triggers a reload. Code 96 also clears the selection in
        // both the activity and the fragment, so onResume does not reopen the removed model.
        if (resultCode != Activity.RESULT_CANCELED) {
          // 96: the model was deleted
          if (resultCode == 96) {
            if (modelListFragment != null) {
              modelListFragment.setSelectedUuid(null);
            }
            selectedUuid = null;
          }

          if (modelListFragment != null) {
            modelListFragment.setNeedsReload(true);
          }

          if (modelListFragment != null) {
            modelListFragment.restartLoader(modelListFragment != null ? modelListFragment.getSearchQuery() : null);
          }
        }
        break;


      case 100:
        if (resultCode != Activity.RESULT_CANCELED) {
          // An OK result without data, or without a model_uuid extra, keeps the previous selection
          // but still reloads the list.
          String selectedModelUuid = null;
          if (data != null) {
            selectedModelUuid = data.getStringExtra("model_uuid");
          }

          if (selectedModelUuid != null) {
            selectedUuid = selectedModelUuid;
            if (modelListFragment != null) {
              modelListFragment.setSelectedUuid(selectedModelUuid);
            }
          }

          if (modelListFragment != null) {
            modelListFragment.setNeedsReload(true);
          }

          if (modelListFragment != null) {
            modelListFragment.restartLoader(modelListFragment != null ? modelListFragment.getSearchQuery() : null);
          }
        }
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restores from the bundle only when the field is still null, so a value set before
    // super.onCreate returned is kept.
    if (selectedUuid == null) {
      selectedUuid = savedInstanceState != null ? savedInstanceState.getString(SELECTED_MODEL_UUID_KEY) : null;
    }

    if (searchQuery == null) {
      searchQuery = savedInstanceState != null ? savedInstanceState.getString(SEARCH_QUERY_KEY) : null;
    }

    // Hands the restored query to the fragment so its first load filters with it.
    if (modelListFragment != null) {
      modelListFragment.setPendingQuery(searchQuery);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // A selectable model is opened only in a detail pane and only when the fragment shows no
    // custom layout; the list still scrolls to it in either case.
    if (isModelSelectable(selectedUuid)) {
      if (isDetailPane()) {

        // Only open the model when the fragment does not already show a custom layout
        if (modelListFragment != null && !modelListFragment.getHasCustomLayout()) {
          openModel(selectedUuid);
        }
      }

      if (modelListFragment != null) {
        modelListFragment.scrollToSelected();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only non-null values are written; on restore, a missing key reads back as null.
    if (selectedUuid != null) {
      outState.putString(SELECTED_MODEL_UUID_KEY, selectedUuid);
    }

    // The query is read from the fragment, not from the searchQuery field, so the text the user
    // typed last is the one saved.
    if ((modelListFragment != null ? modelListFragment.getSearchQuery() : null) != null) {
      outState.putString(SEARCH_QUERY_KEY, modelListFragment != null ? modelListFragment.getSearchQuery() : null);
    }
  }

  public final ModelListFragment getModelListFragment() {
    return modelListFragment;
  }

  public final String getSelectedUuid() { return selectedUuid; }

  public final void setModelListFragment(ModelListFragment modelListFragment) {
    this.modelListFragment = modelListFragment;
  }

  public final void setSelectedUuid(String selectedUuid) {
    this.selectedUuid = selectedUuid;
  }
}
