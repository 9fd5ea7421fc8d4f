/*
 * Builds a scrolling column of ten overview cards for the selected job and turns card taps into
 * section tags for the host activity. onCreateView clears and refills the cards list, so a
 * recreated view never keeps cards from an earlier one. onResume and onDataChanged rebind every
 * card through refreshCards, which calls each card type's own refresh method. sectionOf maps a
 * card id to one of the eight tags, and onCardClicked passes it on only when the activity
 * implements OnJobSectionSelectedListener.
 */
package com.ixsatra.app.jobs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Overview of the selected job (Selected): one JobOverviewCard* per section, stacked in a scroll
 * view. A tap on a card hands its section to the hosting activity (OnJobSectionSelectedListener).
 */
public class JobOverviewFragment extends JobBaseFragment implements JobOverviewCardBase.OnJobOverviewCardListener {

    /** Receives the section of the card the user tapped. */
    public interface OnJobSectionSelectedListener {
        void onSectionSelected(int sectionTag);
    }

    /**
     * Tags run from 0 to 7 and are the values handed to onSectionSelected; the Companion getters
     * return these same constants, so a change here changes both.
     */
    public static final int sectionDetails = 0;
    public static final int sectionCustomer = 1;
    public static final int sectionAssets = 2;
    public static final int sectionCrew = 3;
    public static final int sectionTasks = 4;
    public static final int sectionTimes = 5;
    public static final int sectionCost = 6;
    public static final int sectionPrice = 7;

    /** Key of the section last viewed, in the screen arguments that IntentGeneratorKt builds. */
    public static final String EXTRA_JOB_OVERVIEW_LAST_VIEW = "extra_job_overview_last_view";

    /**
     * One shared instance through which callers reach the section getters.
     */
    public static final Companion COMPANION = new Companion();

    /** The section tags read through getters, as the Java callers do. */
    public static final class Companion {
        /**
         * Unlike the other getters this one is static, so it can be called without COMPANION.
         */
        public static String get_EXTRA_JOB_OVERVIEW_LAST_VIEW() { return EXTRA_JOB_OVERVIEW_LAST_VIEW; }
        public int getSectionDetails() { return sectionDetails; }
        public int getSectionCustomer() { return sectionCustomer; }
        public int getSectionAssets() { return sectionAssets; }
        public int getSectionCrew() { return sectionCrew; }
        public int getSectionTasks() { return sectionTasks; }
        public int getSectionTimes() { return sectionTimes; }
        public int getSectionCost() { return sectionCost; }
        public int getSectionPrice() { return sectionPrice; }
    }

    /**
     * Filled in onCreateView and read by refreshCards; it holds the cards of the most recently
     * created view only.
     */
    private final List<JobOverviewCardBase> cards = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView scroll = new ScrollView(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column);
        // Each card inflates its own layout and binds the selected job in its constructor.
        cards.clear();
        // The order of these adds is the top-to-bottom order on screen, time slot first and profit
        // last.
        cards.add(new JobOverviewCardTimeSlot(context, null));
        cards.add(new JobOverviewCardDetails(context, null));
        cards.add(new JobOverviewCardCustomer(context, null));
        cards.add(new JobOverviewCardAssets(context, null));
        cards.add(new JobOverviewCardCrew(context, null));
        cards.add(new JobOverviewCardTasks(context, null));
        cards.add(new JobOverviewCardTimes(context, null));
        cards.add(new JobOverviewCardCost(context, null));
        cards.add(new JobOverviewCardPrice(context, null));
        cards.add(new JobOverviewCardProfit(context, null));
        for (JobOverviewCardBase card : cards) {
            // Every card reports its taps back to this fragment through onCardClicked.
            card.setListener(this);
            column.addView(card);
        }
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on each resume shows changes made on other screens when the user comes back.
        refreshCards();
    }

    @Override
    public void onDataChanged() {
        refreshCards();
    }

    /** Binds every card again to the current selection. */
    public void refreshCards() {
        // If this runs before onCreateView the list is empty and nothing happens; a card type
        // without its own branch below is never refreshed.
        for (JobOverviewCardBase card : cards) {
            if (card instanceof JobOverviewCardTimeSlot) ((JobOverviewCardTimeSlot) card).refreshTimeSlot();
            else if (card instanceof JobOverviewCardDetails) ((JobOverviewCardDetails) card).bindData();
            else if (card instanceof JobOverviewCardCustomer) ((JobOverviewCardCustomer) card).bindData();
            else if (card instanceof JobOverviewCardAssets) ((JobOverviewCardAssets) card).updateAssets();
            else if (card instanceof JobOverviewCardCrew) ((JobOverviewCardCrew) card).updateCrew();
            else if (card instanceof JobOverviewCardTasks) ((JobOverviewCardTasks) card).refreshTasks();
            else if (card instanceof JobOverviewCardTimes) ((JobOverviewCardTimes) card).refreshTotals();
            else if (card instanceof JobOverviewCardCost) ((JobOverviewCardCost) card).updateCost();
            else if (card instanceof JobOverviewCardPrice) ((JobOverviewCardPrice) card).bindData();
            else if (card instanceof JobOverviewCardProfit) ((JobOverviewCardProfit) card).bindData();
        }
    }

    /** The section a card opens; the slot's schedule is edited on the details screen, profit is read from the prices. */
    protected static int sectionOf(JobOverviewCardBase.CardId id) {
        // Both price and profit cards give sectionPrice (7); any id not listed, for example the
        // details card's, gives sectionDetails (0).
        switch (id) {
            case CARD_CUSTOMER: return sectionCustomer;
            case CARD_ASSETS: return sectionAssets;
            case CARD_CREW: return sectionCrew;
            case CARD_TASKS: return sectionTasks;
            case CARD_TIMES: return sectionTimes;
            case CARD_COST: return sectionCost;
            case CARD_PRICE:
            case CARD_PROFIT: return sectionPrice;
            default: return sectionDetails;
        }
    }

    @Override
    public void onCardClicked(JobOverviewCardBase.CardId id) {
        // A host that does not implement the listener, or no host at all once detached, makes the
        // tap do nothing.
        if (getActivity() instanceof OnJobSectionSelectedListener) {
            ((OnJobSectionSelectedListener) getActivity()).onSectionSelected(sectionOf(id));
        }
    }
}
