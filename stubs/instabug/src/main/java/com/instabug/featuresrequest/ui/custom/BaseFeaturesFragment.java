package com.instabug.featuresrequest.ui.custom;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.instabug.featuresrequest.R;
import com.instabug.library.Instabug;
import com.instabug.library.core.ui.BasePresenter;

import java.util.ArrayList;

/**
 * Stand-in for the bug-reporting SDK's core: the base of the feature-request screens: a toolbar (close
 * button, title, action buttons) over the screen's layout. Its screens name the same hooks in three
 * ways, and each name is answered: title getTitle / getAppBarTitle, layout getLayoutId /
 * getLayoutResId, close button getLeftButton / getCloseButton, actions addCustomMenuItems /
 * addToolbarActions / addActionButtons into one list (toolbarActionButtons, toolbarActions,
 * actionButtons), lookup getToolbarActionView / findActionButton.
 */
public abstract class BaseFeaturesFragment extends Fragment implements View.OnClickListener {
    public BasePresenter presenter;
    protected View contentView;
    protected final ArrayList<ActionButton> toolbarActionButtons = new ArrayList<>();
    protected final ArrayList<ActionButton> toolbarActions = toolbarActionButtons;
    protected final ArrayList<ActionButton> actionButtons = toolbarActionButtons;
    private LinearLayout toolbar;

    protected String getTitle() {
        return "";
    }

    protected String getAppBarTitle() {
        return getTitle();
    }

    protected int getLayoutId() {
        return 0;
    }

    protected int getLayoutResId() {
        return getLayoutId();
    }

    protected ActionButton getLeftButton() {
        return null;
    }

    protected ActionButton getCloseButton() {
        return getLeftButton();
    }

    protected void addCustomMenuItems() {
    }

    protected void addToolbarActions() {
    }

    protected void addActionButtons() {
    }

    protected abstract void initViews(View view, Bundle savedInstanceState);

    public Object getViewContext() {
        return this;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new LinearLayout(getContext());
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(Instabug.getPrimaryColor());
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ActionButton closeButton = getCloseButton();
        if (closeButton != null) toolbar.addView(buttonView(closeButton));
        TextView title = new TextView(getContext());
        title.setId(R.id.ib_toolbar_title);
        title.setText(getAppBarTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        toolbarActionButtons.clear();
        addCustomMenuItems();
        addToolbarActions();
        addActionButtons();
        for (ActionButton button : toolbarActionButtons) toolbar.addView(buttonView(button));
        View content = inflater.inflate(getLayoutResId(), root, false);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        contentView = root;
        initViews(root, savedInstanceState);
        return root;
    }

    private View buttonView(ActionButton button) {
        View view;
        if (button.displayType == ButtonDisplayType.ICON) {
            ImageButton image = new ImageButton(getContext());
            image.setImageResource(button.iconRes);
            image.setBackground(null);
            if (button.textRes != -1) image.setContentDescription(getString(button.textRes));
            view = image;
        } else {
            TextView text = new TextView(getContext());
            text.setText(button.textRes);
            if (button.iconRes != -1) text.setBackgroundResource(button.iconRes);
            view = text;
        }
        view.setTag(button.textRes);
        view.setOnClickListener(button.onClick);
        return view;
    }

    /** The toolbar button with this text, or null. */
    protected View getToolbarActionView(int textRes) {
        return toolbar == null ? null : toolbar.findViewWithTag(textRes);
    }

    protected View findActionButton(int textRes) {
        return getToolbarActionView(textRes);
    }

    protected View findViewById(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    public String getLocalizedString(int res) {
        return getContext() == null ? "" : getString(res);
    }

    protected FragmentActivity getHostActivity() {
        return getActivity();
    }

    /** Closes the feature requests. */
    protected void close() {
        if (getActivity() != null) getActivity().finish();
    }
}
