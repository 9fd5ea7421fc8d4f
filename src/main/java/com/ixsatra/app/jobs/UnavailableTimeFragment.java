/*
 * Shows the details of one unavailable-time entry: its type, details, start and end dates, an
 * optional row of start and end times, a duration and an optional creator row. The entry's uuid
 * and a row uuid are passed in the fragment arguments, which the factory's newInstance sets.
 * bindViews reads the entry from the shared data store and fills the inflated layout. It runs
 * again on resume and after a successful sync, so data changed in the store since the last bind is
 * shown. Times from the entry are in seconds and are converted to milliseconds in the default time
 * zone before formatting.
 */
package com.ixsatra.app.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsatra.app.base.BaseFragment;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.UnavailableTime;
import com.ixsatra.app.data.models.UnavailableTimeType;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;

import hirondelle.date4j.DateTime;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UnavailableTimeFragment extends BaseFragment {
    /**
     * Shared factory; creating the fragment through it is what supplies the arguments that
     * bindViews needs.
     */
    public static final Companion FACTORY = new Companion(null);
    private static final String UUID_KEY = "ut_uuid";
    private static final String ROW_UUID_KEY = "ut_row_uuid";
    private View rootView;
    private HashMap viewCache;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Both ids are required: a null one fails the Kotlin null check before any bundle is
         * built.
         */
        public final UnavailableTimeFragment newInstance(String utUuid, String utRowUuid) {
            Intrinsics.checkNotNullParameter(utUuid, "utUuid");
            Intrinsics.checkNotNullParameter(utRowUuid, "utRowUuid");
            Bundle args = new Bundle();
            args.putString(UnavailableTimeFragment.getUuidKey(), utUuid);
            args.putString(UnavailableTimeFragment.getRowUuidKey(), utRowUuid);
            UnavailableTimeFragment fragment = new UnavailableTimeFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final String getRowUuidKey() {
        return ROW_UUID_KEY;
    }

    public static final String getUuidKey() {
        return UUID_KEY;
    }

    /**
     * Does nothing unless both argument ids are present, the layout has been inflated and the
     * store returns an entry; in that case the views keep whatever they showed before. Each view
     * lookup is null-checked, so a layout that lacks an id just skips that field.
     */
    public final void bindViews() {
        String utUuid;
        Bundle arguments = getArguments();
        String utRowUuid = null;
        if (arguments != null) {
            utUuid = arguments.getString(UUID_KEY);
        } else {
            utUuid = null;
        }
        Bundle arguments2 = getArguments();
        if (arguments2 != null) {
            utRowUuid = arguments2.getString(ROW_UUID_KEY);
        }
        if (utUuid != null && utRowUuid != null && this.rootView != null) {
            UnavailableTime ut = FaDataStores.getInstance().unavailableTimeStore.get(utUuid);
            if (ut != null) {
                FaDataStores.getInstance().unavailableTimeStore.findRow(utRowUuid);
                View view = this.rootView;
                if (view != null) {
                    TextView typeView = (TextView) view.findViewById(R.id.type);
                    if (typeView != null) {
                        UnavailableTimeType type = ut.getType();
                        typeView.setText(type != null ? type.getName() : null);
                    }
                }
                View view2 = this.rootView;
                if (view2 != null) {
                    TextView detailsView = (TextView) view2.findViewById(R.id.details);
                    if (detailsView != null) {
                        detailsView.setText(ut.getDetails());
                    }
                }
                // The stored start is in seconds; multiplying by 1000 gives the millisecond
                // instant that DateTime expects, so 3600 becomes 3,600,000.
                DateTime startTime = DateTime.forInstant(ut.getStart() * ((long) 1000), TimeZone.getDefault());
                String startDateString = DateUtils.formatDateTimeOrderWithWeekday(getContext(), startTime, DateUtils.DateTimeOrder.WEEKDAY_DATE, true);
                View view3 = this.rootView;
                if (view3 != null) {
                    TextView startView = (TextView) view3.findViewById(R.id.start);
                    if (startView != null) {
                        startView.setText(startDateString);
                    }
                }
                DateTime endTime = DateTime.forInstant(ut.getEnd() * ((long) 1000), TimeZone.getDefault());
                String endDateString = DateUtils.formatDateTimeOrderWithWeekday(getContext(), endTime, DateUtils.DateTimeOrder.WEEKDAY_DATE, true);
                View view4 = this.rootView;
                if (view4 != null) {
                    TextView endView = (TextView) view4.findViewById(R.id.end);
                    if (endView != null) {
                        endView.setText(endDateString);
                    }
                }
                // The time row is shown only when start and end do not form a full-day range.
                // Otherwise it is hidden, so binding again after a change clears stale times.
                if (!DateUtils.isFullDayRange(ut.getStart() * ((long) 1000), ut.getEnd() * ((long) 1000))) {
                    View view5 = this.rootView;
                    if (view5 != null) {
                        LinearLayout timesRow = (LinearLayout) view5.findViewById(R.id.times_row);
                        if (timesRow != null) {
                            timesRow.setVisibility(View.VISIBLE);
                        }
                    }
                    String startTimeString = DateUtils.formatDateTimeOrder(getContext(), startTime, DateUtils.DateTimeOrder.TIME);
                    View view6 = this.rootView;
                    if (view6 != null) {
                        TextView startTimeView = (TextView) view6.findViewById(R.id.start_time);
                        if (startTimeView != null) {
                            startTimeView.setText(startTimeString);
                        }
                    }
                    String endTimeString = DateUtils.formatDateTimeOrder(getContext(), endTime, DateUtils.DateTimeOrder.TIME);
                    View view7 = this.rootView;
                    if (view7 != null) {
                        TextView endTimeView = (TextView) view7.findViewById(R.id.end_time);
                        if (endTimeView != null) {
                            endTimeView.setText(endTimeString);
                        }
                    }
                } else {
                    View view8 = this.rootView;
                    if (view8 != null) {
                        LinearLayout timesRow = (LinearLayout) view8.findViewById(R.id.times_row);
                        if (timesRow != null) {
                            timesRow.setVisibility(View.GONE);
                        }
                    }
                }
                // A whole-day range spans 86399 seconds per day.
                long duration = ut.getEnd() - ut.getStart();
                // Dividing by 86399 rather than 86400 lets a multi-day whole-day range land on its
                // day count: 259199 seconds, three days less one second, gives days 3 and
                // remainder 2.
                long days = duration / 86399L;
                long remainder = duration % 86399L;
                long restOfSeconds = duration % 86400L;
                // A remainder no larger than the day count counts as whole days and uses the
                // plural resource. Otherwise hours and minutes come from the remainder after
                // dividing by 86400. Example: 5400 seconds gives days 0, remainder 5400 and the
                // text 0d 1h 30m.
                String formatString = remainder <= days ? getResources().getQuantityString(R.plurals.days_count, (int) days) : days + "d " + (restOfSeconds / 3600L) + "h " + ((restOfSeconds % 3600L) / 60) + "m";
                View view9 = this.rootView;
                if (view9 != null) {
                    TextView durationView = (TextView) view9.findViewById(R.id.duration);
                    if (durationView != null) {
                        // The day count is the only format argument; the hours-and-minutes text is
                        // built already filled in.
                        String format = String.format(formatString, Arrays.copyOf(new Object[]{Long.valueOf(days)}, 1));
                        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
                        durationView.setText(format);
                    }
                }
                // The creator row appears only with a non-blank creator and a positive creation
                // time, and it is hidden otherwise.
                if (StringUtils.isNotBlank(ut.getCreatedBy()) && ut.getCreatedDate() > 0) {
                    View view10 = this.rootView;
                    if (view10 != null) {
                        ViewGroup creatorRow = (ViewGroup) view10.findViewById(R.id.creator_row);
                        if (creatorRow != null) {
                            creatorRow.setVisibility(View.VISIBLE);
                        }
                    }
                    View view11 = this.rootView;
                    if (view11 != null) {
                        TextView creatorNameView = (TextView) view11.findViewById(R.id.creator_name);
                        if (creatorNameView != null) {
                            creatorNameView.setText(ut.getCreatorName());
                        }
                    }
                    // The creation time is stored in seconds as well and is shown with both date
                    // and time.
                    DateTime createdDateObject = DateTime.forInstant(ut.getCreatedDate() * ((long) 1000), TimeZone.getDefault());
                    String createdDateString = DateUtils.formatDateTimeOrder(getContext(), createdDateObject, DateUtils.DateTimeOrder.DATE_TIME);
                    View view12 = this.rootView;
                    if (view12 != null) {
                        TextView creationDateView = (TextView) view12.findViewById(R.id.creation_date);
                        if (creationDateView != null) {
                            creationDateView.setText(createdDateString);
                        }
                    }
                } else {
                    View view13 = this.rootView;
                    if (view13 != null) {
                        ViewGroup creatorRow = (ViewGroup) view13.findViewById(R.id.creator_row);
                        if (creatorRow != null) {
                            creatorRow.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties the view cache if one exists; onDestroyView calls it after the view is torn down.
     */
    public void clearCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated without attaching, because the fragment framework attaches the returned view to
        // the container.
        this.rootView = inflater.inflate(R.layout.fragment_unavailable_time, container, false);
        // rootView must be set before this call, because bindViews returns early while it is null.
        bindViews();
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds again each time the fragment resumes, so the entry is read fresh from the store.
        bindViews();
    }

    @Override
    public void onSyncSuccess() throws JSONException {
        super.onSyncSuccess();
        // Binds again after a sync, when the store may hold a newer copy of the entry.
        bindViews();
    }
}
