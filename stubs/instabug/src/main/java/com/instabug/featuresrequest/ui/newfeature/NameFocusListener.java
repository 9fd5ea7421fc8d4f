package com.instabug.featuresrequest.ui.newfeature;

import android.view.View;

import com.instabug.featuresrequest.R;
import com.instabug.library.Instabug;
import com.instabug.library.util.AttrResolver;
import com.instabug.library.view.ViewUtils;

/** Stand-in for the bug-reporting SDK's core: the name field's underline: 2dp primary on focus, else 1dp. */
class NameFocusListener implements View.OnFocusChangeListener {
    final NewFeatureFragment fragment;

    NameFocusListener(NewFeatureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        View underline = fragment.nameUnderline;
        if (fragment.getContext() == null || underline == null) return;
        underline.getLayoutParams().height = ViewUtils.convertDpToPx(fragment.getContext(), hasFocus ? 2f : 1f);
        underline.setBackgroundColor(hasFocus ? Instabug.getPrimaryColor()
                : AttrResolver.resolveAttributeColor(fragment.getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
        underline.requestLayout();
    }
}
