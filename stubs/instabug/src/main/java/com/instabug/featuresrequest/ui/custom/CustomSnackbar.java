package com.instabug.featuresrequest.ui.custom;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

/** Stand-in for the bug-reporting SDK's core: a snackbar with a close icon beside its text. */
public class CustomSnackbar {
    private final Snackbar snackbar;

    private CustomSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static CustomSnackbar make(View view, String text, int duration) {
        return new CustomSnackbar(Snackbar.make(view, text, duration));
    }

    public void setActionTextColor(int color) {
        snackbar.setActionTextColor(color);
    }

    private TextView text() {
        return snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
    }

    public void setIconLeft(int drawableRes, int sizeDp) {
        TextView text = text();
        if (text != null) text.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }

    public void setIconRight(int drawableRes, int sizeDp) {
        TextView text = text();
        if (text != null) text.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
    }

    public void setDuration(int duration) {
        snackbar.setDuration(duration);
    }

    public View getView() {
        return snackbar.getView();
    }

    public void show() {
        snackbar.show();
    }
}
