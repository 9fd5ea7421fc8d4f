/*
 * Copies what the user types in a TextView into an EditableCell under the view's id, broadcasts
 * each change as a TextChanged intent and keeps an optional characters-remaining counter current.
 * attach or attachWithCounter creates a watcher, which registers itself in a static per-cell
 * table, adds itself to the view and draws the counter from the cell's stored text. detach later
 * removes every watcher registered for a cell; until then the table keeps those views and watchers
 * reachable.
 */
package com.ixsatra.app.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.EditableCell;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TextChangeWatcher implements TextWatcher {

    public static class TextChanged extends FAINTENT {
        public TextChanged() {
        }

        public TextChanged(String text) {
            // The typed text travels in the input_text extra; the no-argument constructor adds no
            // extra.
            putExtra("input_text", text);
        }
    }


    private class Registration {
        public TextView                 view;
        public TextChangeWatcher        watcher;


        public Registration(TextView view, TextChangeWatcher watcher) {
            this.view       = view;
            this.watcher    = watcher;
        }
    }


    private TextView                                    view;
    private EditableCell                                cell;
    private TextView                                    counterView;
    private Integer                                     maxLength;

    /**
     * Shared by all watchers. Lookups rely on EditableCell's equals and hashCode, and each attach
     * adds one more registration to the cell's list.
     */
    private static Hashtable<EditableCell, List<Registration>>
                                                        watchersByCell  = new Hashtable<>();

    protected TextChangeWatcher(TextView view, EditableCell cell, TextView counterView, Integer maxLength) {
        this.view        = view;
        this.cell        = cell;
        this.counterView = counterView;
        this.maxLength   = maxLength;

        // Registration happens in the constructor, so every watcher that is built enters the
        // table.
        List<Registration> watchers = watchersByCell.get(cell);

        if (null == watchers) {
            watchers = new ArrayList<>();
            watchersByCell.put(cell, watchers);
        }

        watchers.add(new Registration(view, this));

    }

    public static void attach(TextView view, EditableCell cell) {
        attachWithCounter(view, cell, null, null);
    }

    public static void attachWithCounter(TextView view, EditableCell cell, TextView counterView, Integer maxLength) {
        TextChangeWatcher watcher = new TextChangeWatcher(view, cell, counterView, maxLength);
        view.addTextChangedListener(watcher);
        // The counter starts from the text the cell already holds for this view id, not from the
        // view's own text.
        watcher.updateCounter(cell.getTextOrEmpty(view.getId()));
    }

    /**
     * Every registered view has its listener removed, whether or not it is still on the window, and
     * the cell's whole list is dropped.
     */
    public static void detach(EditableCell cell) {
        if (null == cell)
            return;

        List<Registration> watchers = watchersByCell.get(cell);

        if (null == watchers)
            return;

        for (Registration reg : watchers) {
            reg.view.removeTextChangedListener(reg.watcher);
        }

        watchersByCell.remove(cell);
    }

    private void updateCounter(CharSequence s) {
        // Nothing is shown when there is no counter view, no limit, or a limit of zero or below.
        if (null == counterView || null == maxLength || maxLength <= 0) {
            return;
        }

        int length = s.length();

        // Empty text shows the blank message with the full limit. Otherwise the remaining count is
        // the limit minus the length, so a limit of 100 with 30 characters shows 70.
        if (0 == length) {
            String text = counterView.getContext().getString(R.string.n_chars_remaining_blank, maxLength);
            counterView.setText(text);
        } else {
            int remaining = maxLength - length;
            String text = counterView.getContext().getString(R.string.n_chars_remaining, remaining);
            counterView.setText(text);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence chars, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence chars, int i, int i2, int i3) {
        // Runs on each edit. The cell is updated first, then the broadcast is sent, then the
        // counter is redrawn, so the cell already holds the new text when the intent goes out.
        cell.setText(view.getId(), chars.toString());
        new TextChanged(chars.toString()).broadcast();
        updateCounter(chars);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
