package com.ixsatra.app.jobs;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;

/**
 * Abstract class to act as the base for the different cards that contain data about the selected
 * job. Each class displays data from the selected job in its view.
 */
public abstract class JobOverviewCardBase extends RelativeLayout {

    /**
     * Receives the id of the card that was clicked, so one listener can serve every card.
     */
    public interface OnJobOverviewCardListener {
        public void onCardClicked(CardId id);
    }

    public enum CardId {
        CARD_TIME_SLOT,
        CARD_DETAILS,
        CARD_CUSTOMER,
        CARD_ASSETS,
        CARD_CREW,
        CARD_TASKS,
        CARD_TIMES,
        CARD_COST,
        CARD_PRICE,
        CARD_PROFIT
    }

    /**
     * The card's view which shows the job details.
     */
    private View cardView;
    /**
     * The listener for clicks on the card.
     */
    private OnJobOverviewCardListener listener;

    private final int enabledColor;
    private final int disabledColor;
    /**
     * On click listener that 'clicks' the card.
     */
    private final View.OnClickListener clickListener;

    /**
     * The theme of the application context.
     */
    private final Resources.Theme cardTheme;

    public JobOverviewCardBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The theme comes from the application context, not from the view's context. Both colours
        // are resolved once here, so later theme changes do not affect them.
        Context cx = FAApplication.getAppContext();
        this.cardTheme = cx.getTheme();
        this.enabledColor = this.getResources().getColor(R.color.JO_Positive, this.cardTheme);
        this.disabledColor = this.getResources().getColor(R.color.JO_Negative, this.cardTheme);
        // A single listener is created per card. Subclasses attach it to their inflated views in
        // inflateCard.
        this.clickListener = new JobOverviewCardClickListener(this);
    }

    /**
     * Get the card ID for this card - need to implement this in each of the concrete classes that
     * extend this one.
     *
     * @return - the card id.
     */
    public abstract CardId getCardId();

    /**
     * Null until a subclass inflates its layout, which is why subclasses check it before each
     * lookup.
     */
    public final View getCardView() {
        return this.cardView;
    }

    public final void setCardView(View view) {
        this.cardView = view;
    }

    public final OnJobOverviewCardListener getListener() {
        return this.listener;
    }

    public final void setListener(OnJobOverviewCardListener l) {
        this.listener = l;
    }

    protected final View.OnClickListener getOnClickListener() {
        return this.clickListener;
    }

    protected final int getColorEnabled() {
        return this.enabledColor;
    }

    protected final int getColorDisabled() {
        return this.disabledColor;
    }

    protected final Resources.Theme getTheme() {
        return this.cardTheme;
    }
}
