/*
 * Hosts the feature requests main screen: two tabs backed by a pager, showing an all-features list
 * and a my-features list, plus a sort button and toolbar add and close actions. onCreate restores
 * the sort mode from settings before initViews builds the pager adapter, tabs, sort button and
 * theme, so pages are created with the saved sort. getPageFragment creates page fragments lazily
 * and records them in a list. A sort chosen from the popup menu is saved and pushed to every
 * recorded page through notifySortChanged. Presenter callbacks either open the new feature screen
 * or close this fragment.
 */
package com.instabug.featuresrequest.ui.featuresmain;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.listeners.FeaturesMainListener;
import com.instabug.featuresrequest.listeners.SortChangeListener;
import com.instabug.featuresrequest.settings.FeatureRequestSettings;
import com.instabug.featuresrequest.ui.custom.ActionButton;
import com.instabug.featuresrequest.ui.custom.BaseFeaturesFragment;
import com.instabug.featuresrequest.ui.custom.ButtonDisplayType;
import com.instabug.featuresrequest.ui.featuresmain.mainallfeatures.AllFeaturesFragment;
import com.instabug.featuresrequest.ui.featuresmain.mainmyfeatures.MyFeaturesFragment;
import com.instabug.featuresrequest.ui.newfeature.NewFeatureFragment;
import com.instabug.featuresrequest.utils.TextUtils;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.util.PlaceHolderUtils;

import java.util.ArrayList;

import androidx.appcompat.content.res.AppCompatResources;

@SuppressLint("ERADICATE_FIELD_NOT_INITIALIZED")
public class FeaturesMainFragment extends BaseFeaturesFragment implements
        FeaturesMainView,
        FeaturesMainListener {

    /**
     * Sort mode codes double as indexes into the sort popup menu: showSortMenu checks item 0 for
     * top rated and item 1 for recently updated, so the menu's item order must match.
     */
    final static int SORT_BY_TOP_RATED = 0;
    final static int SORT_BY_RECENTLY_UPDATED = 1;
    TabLayout tabLayout;
    private FeaturesPagerAdapter pagerAdapter;
    private LinearLayout tabsContainer;
    private ViewPager pager;
    Button sortButton;
    /**
     * Holds the page fragments created so far; notifySortChanged casts each one to
     * SortChangeListener. It is set to null in onDestroy.
     */
    private ArrayList fragments;
    private AllFeaturesFragment allFeaturesFragment;
    private MyFeaturesFragment myFeaturesFragment;
    /**
     * Kept in step with sortMode: true exactly when sortMode is SORT_BY_TOP_RATED, both in
     * onCreate and in SortMenuItemClickListener.
     */
    protected Boolean sortByTopRated = false;
    int sortMode = SORT_BY_RECENTLY_UPDATED;

    @Override
    protected String getTitle() {
        //noinspection ConstantConditions
        return PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.FEATURES_REQUEST, getLocalizedString(R.string.instabug_str_features_request_header));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ib_fr_features_main_fragment;
    }

    @Override
    protected void addToolbarActions() {
        toolbarActions.add(new ActionButton(R.drawable.ibg_fr_ic_add_white_36dp, -1, new AddClickListener(this), ButtonDisplayType.ICON));
    }

    @Override
    protected ActionButton getCloseButton() {
        return new ActionButton(R.drawable.ibg_core_ic_close, R.string.close, new CloseClickListener(this), ButtonDisplayType.ICON);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        // The adapter must exist before setupTabs attaches it to the pager. applyTheme runs last
        // because it reads the tabLayout and tabsContainer fields that setupTabs stores.
        pagerAdapter = new FeaturesPagerAdapter(getChildFragmentManager(), this);
        setupTabs();
        setupSortButton();
        applyTheme();

    }

    private void applyTheme() {
        // Returns early when setupTabs bailed out on a missing view, since the fields are then
        // still null.
        if (tabLayout == null || tabsContainer == null) return;
        //noinspection ConstantConditions
        final int tabLayoutColor;
        // The light theme uses the primary color for both the container and the tabs; any other
        // theme uses the dark toolbar color for both.
        if (Instabug.getTheme() == InstabugColorTheme.InstabugColorThemeLight) {
            tabsContainer.setBackgroundColor(Instabug.getPrimaryColor());
            tabLayoutColor = Instabug.getPrimaryColor();
        } else {
            tabsContainer.setBackgroundColor(
                    getResources().getColor(R.color.ib_fr_toolbar_dark_color)
            );
            tabLayoutColor = getResources().getColor(R.color.ib_fr_toolbar_dark_color);
        }
        tabLayout.setBackgroundColor(tabLayoutColor);
    }

    public void refreshLists() {
        // Switches to the second page, my features, and then refreshes both lists. getItem goes
        // through getPageFragment, so a page not yet built is created here.
        if (pager != null)
            pager.setCurrentItem(1);
        ((AllFeaturesFragment) pagerAdapter.getItem(0)).refresh();
        ((MyFeaturesFragment) pagerAdapter.getItem(1)).refresh();
    }

    /**
     * sets up tabs layout, adding tabs and connecting view pager with the tab layout
     */
    private void setupTabs() {
        // Views are found into locals and stored in fields only after full setup, so a missing
        // view leaves all three fields null.
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        final LinearLayout tabsContainer = (LinearLayout) findViewById(R.id.tabsContainer);
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        if (tabLayout == null || tabsContainer == null || pager == null) return;

        tabLayout.addTab(tabLayout.newTab().setText(getLocalizedString(R.string.features_rq_main_fragment_tab1)));
        tabLayout.addTab(tabLayout.newTab().setText(getLocalizedString(R.string.features_rq_main_fragment_tab2)));

        //noinspection ConstantConditions
        tabLayout.setBackgroundColor(Instabug.getPrimaryColor());
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        //noinspection ConstantConditions
        tabsContainer.setBackgroundColor(Instabug.getPrimaryColor());

        // setting up view pagers
        pager.setAdapter(pagerAdapter);
        // Two listeners keep both directions in sync: pager swipes select the matching tab, and
        // tab selections move the pager through TabPageSyncListener.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabPageSyncListener(this, pager));

        // keeping references to the views
        this.tabLayout = tabLayout;
        this.tabsContainer = tabsContainer;
        this.pager = pager;
    }

    /**
     * Displays sorting menu
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showSortMenu(View view) {
        if (getContext() == null) return;
        //noinspection ConstantConditions
        final Context context;
        // The themed wrapper gives the popup the light or dark menu style that matches the current
        // Instabug theme.
        if (Instabug.getTheme() == InstabugColorTheme.InstabugColorThemeLight) {
            context = new ContextThemeWrapper(getContext(), R.style.IbFrPopupMenuOverlapAnchorLight);
        } else {
            context = new ContextThemeWrapper(getContext(), R.style.IbFrPopupMenuOverlapAnchorDark);
        }
        PopupMenu popup;
        // Right gravity needs the three-argument PopupMenu constructor, which is available from
        // KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            popup = new PopupMenu(context, view, Gravity.RIGHT);
        else popup = new PopupMenu(context, view);

        popup.getMenuInflater().inflate(R.menu.ib_fr_sorting_actions_pop_up, popup.getMenu());
        popup.getMenu().getItem(sortMode).setChecked(true);
        popup.setOnMenuItemClickListener(new SortMenuItemClickListener(this));
        popup.show();
    }

    /**
     * Sets up the sort button and shows the current sorting type on it
     */
    private void setupSortButton() {
        // Without a Context the sort icon can't be loaded, so setup is skipped entirely. That
        // leaves sortButton null and no click listener on the sort container.
        if (getContext() == null) return;
        final LinearLayout sortContainer = (LinearLayout) findViewById(R.id.sortingActionsLayoutRoot);

        ImageView sortIcon = ((ImageView) findViewById(R.id.imgSortActions));

        if (sortIcon != null)
            sortIcon.setImageDrawable(
                    AppCompatResources.getDrawable(getContext(), R.drawable.ibg_fr_ic_sort)
            );

        sortButton = (Button) findViewById(R.id.btnSortActions);
        if (sortContainer != null)
            sortContainer.setOnClickListener(FeaturesMainFragment.this);

        if (sortButton == null) return;

        // The label reflects sortByTopRated as restored in onCreate.
        sortButton.setText(TextUtils.formatText(getLocalizedString(sortByTopRated ? R.string.sort_by_top_rated : R.string.sort_by_recently_updated)));
    }

    @Override
    public void openNewFeature() {
        if (getActivity() == null) return;
        // The new feature screen is added over this one in the activity's container and put on the
        // back stack, so going back returns here.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.instabug_fragment_container, new NewFeatureFragment())
                .addToBackStack("search_features")
                .commit();
    }

    @Override
    public void closeFragment() {
        close();
    }

    @SuppressLint("STARVATION")
    @Override
    public void onClick(View view) {
        // Only clicks on the sorting container are handled; any other view is ignored.
        if (view.getId() == R.id.sortingActionsLayoutRoot)
            showSortMenu(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the presenter, sort state and page fragments across
        // configuration changes.
        setRetainInstance(true);
        presenter = new FeaturesMainPresenter(this);
        fragments = new ArrayList();
        // The sort mode is read from settings each time the fragment is created, so the last menu
        // choice survives reopening the screen.
        sortMode = FeatureRequestSettings.getSortMode();
        sortByTopRated = sortMode == SORT_BY_TOP_RATED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fragments = null;
    }

    @Override
    public Fragment getPageFragment(int pageNumber) {
        // Position 1 is my features, while 0 and any other position give the all-features page.
        // Each page is built once, with the sort current at that moment, and recorded for later
        // sort changes.
        switch (pageNumber) {
            case 1: {
                if (myFeaturesFragment == null) {
                    myFeaturesFragment = MyFeaturesFragment.newInstance(sortByTopRated);
                    //noinspection ConstantConditions
                    fragments.add(myFeaturesFragment);
                }
                return myFeaturesFragment;
            }
            case 0:
            default: {
                if (allFeaturesFragment == null) {
                    allFeaturesFragment = AllFeaturesFragment.newInstance(sortByTopRated);
                    //noinspection ConstantConditions
                    fragments.add(allFeaturesFragment);
                }
                return allFeaturesFragment;
            }
        }
    }

    /**
     * Every recorded page must implement SortChangeListener, as the unchecked cast assumes. Pages
     * not yet created are not notified, but they read sortByTopRated when built.
     */
    void notifySortChanged(boolean sortByTopRated) {
        //noinspection ConstantConditions
        for (SortChangeListener listener : (ArrayList<SortChangeListener>) fragments)
            listener.onSortChanged(sortByTopRated);
    }
}
