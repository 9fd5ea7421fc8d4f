/*
 * Content provider that builds the job list's slot view as one merged cursor. Its first row holds
 * slot counts per state, an optional second row holds empty-state text, and the slot rows
 * themselves follow. The query's selection string is JSON naming search text, a timespan filter
 * and a job state, and these go to the time-slot store for both the counts and the slot cursor.
 * The message builders turn the state and timespan codes into localized labels and fill the
 * provider's string templates. Writes change nothing, and getType gives null.
 */
package com.ixsatra.app.data.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.ixsatra.app.R;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.db.stores.TimeSlotDbStore;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SlotContentProvider extends ContentProvider {
    public static final Companion companion = new Companion(null);
    private static final String authority = "slotsContentProvider";
    public static final Uri slotsUri = Uri.parse("content://" + authority + "/slots");
    /**
     * Column names are public so readers can find values by name. The two message columns exist
     * only in the second row.
     */
    public static final String idColumn = "_id";
    public static final String totalSlotsColumn = "total_slots";
    public static final String scheduledSlotsColumn = "scheduled_slots";
    public static final String activeSlotsColumn = "active_slots";
    public static final String pausedSlotsColumn = "paused_slots";
    public static final String completedSlotsColumn = "completed_slots";
    public static final String travellingSlotsColumn = "travelling_slots";
    public static final String emptyMessageColumn = "empty_message";
    public static final String emptySubMessageColumn = "empty_sub_message";
    /**
     * Empty until onCreate registers the "slots" path. query never consults it, so every URI given
     * to this provider is answered.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final int matchCode = 1;

    public SlotContentProvider() {
    }

    /**
     * Fills the no-results template with the state label and then the timespan label. When the
     * provider has no Context yet, it falls back to the application context for the template, but
     * getStateLabel and getTimespanLabel use only getContext().
     */
    private final String buildNoResultsMessage(int state, int timespan) {
        Context safeContext;
        Context context = getContext();
        if (context != null) {
            safeContext = context;
        } else {
            safeContext = FAApplication.getAppContext();
        }
        String stateLabel = getStateLabel(state);
        String timespanLabel = getTimespanLabel(timespan);
        String template = safeContext.getString(R.string.job_list_no_results);
        Intrinsics.checkNotNullExpressionValue(template, "safeContext.getString(R.…ring.job_list_no_results)");
        String stringFormat = String.format(template, Arrays.copyOf(new Object[]{stateLabel, timespanLabel}, 2));
        Intrinsics.checkNotNullExpressionValue(stringFormat, "format(format, *args)");
        return stringFormat;
    }

    /**
     * Same as buildNoResultsMessage, but it uses the search-over template and is handed the counts
     * cursor so it can read that cursor's first row.
     */
    private final String buildSearchOverMessage(int state, int timespan, Cursor cursor) {
        Context safeContext;
        Context context = getContext();
        if (context != null) {
            safeContext = context;
        } else {
            safeContext = FAApplication.getAppContext();
        }
        // Saves the caller's position and restores it after moveToFirst, so the cursor later
        // handed to MergeCursor is left where it was. For the freshly built counts cursor, that
        // position is before the first row, -1.
        int position = cursor.getPosition();
        cursor.moveToFirst();
        // Reads the count column of the selected state; the value is not used.
        if (state == 1) {
            cursor.getString(cursor.getColumnIndex(scheduledSlotsColumn));
        } else if (state == 2) {
            cursor.getString(cursor.getColumnIndex(activeSlotsColumn));
        } else if (state == 3) {
            cursor.getString(cursor.getColumnIndex(pausedSlotsColumn));
        } else if (state == 4) {
            cursor.getString(cursor.getColumnIndex(completedSlotsColumn));
        }
        cursor.moveToPosition(position);
        String stateLabel = getStateLabel(state);
        String timespanLabel = getTimespanLabel(timespan);
        String template = safeContext.getString(R.string.job_list_search_over);
        Intrinsics.checkNotNullExpressionValue(template, "safeContext.getString(R.…ing.job_list_search_over)");
        String stringFormat = String.format(template, Arrays.copyOf(new Object[]{stateLabel, timespanLabel}, 2));
        Intrinsics.checkNotNullExpressionValue(stringFormat, "format(format, *args)");
        return stringFormat;
    }

    /**
     * Fills the search-no-results template with the raw search text as its only argument.
     */
    private final String buildSearchNoResultsMessage(String search) {
        Context safeContext;
        Context context = getContext();
        if (context != null) {
            safeContext = context;
        } else {
            safeContext = FAApplication.getAppContext();
        }
        String template = safeContext.getString(R.string.job_list_search_no_results);
        Intrinsics.checkNotNullExpressionValue(template, "safeContext.getString(R.…b_list_search_no_results)");
        String stringFormat = String.format(template, Arrays.copyOf(new Object[]{search}, 1));
        Intrinsics.checkNotNullExpressionValue(stringFormat, "format(format, *args)");
        return stringFormat;
    }

    /**
     * Maps job states 1 to 4 to the scheduled, active, paused or completed label, prefixed with
     * one space. State 0 and any other value give an empty string.
     */
    public final String getStateLabel(int state) {
        String label = "";
        if (state != 0) {
            if (state == 1) {
                StringBuilder sb = new StringBuilder();
                sb.append(' ');
                Context context = getContext();
                sb.append(context != null ? context.getString(R.string.job_list_scheduled) : null);
                label = sb.toString();
            } else if (state == 2) {
                StringBuilder sb = new StringBuilder();
                sb.append(' ');
                Context context = getContext();
                sb.append(context != null ? context.getString(R.string.job_list_active) : null);
                label = sb.toString();
            } else if (state == 3) {
                StringBuilder sb = new StringBuilder();
                sb.append(' ');
                Context context = getContext();
                sb.append(context != null ? context.getString(R.string.job_list_paused) : null);
                label = sb.toString();
            } else if (state == 4) {
                StringBuilder sb = new StringBuilder();
                sb.append(' ');
                Context context = getContext();
                sb.append(context != null ? context.getString(R.string.job_list_completed) : null);
                label = sb.toString();
            }
        }
        return label;
    }

    /**
     * Compares the code with TimespanFilterSlots ordinals and returns the matching localized
     * label. An unknown code, a missing Context or a null string all fall through to the empty
     * string at the end.
     */
    public final String getTimespanLabel(int timespan) {
        String label;
        String string;
        String empty = "";
        if (timespan == TimeSlotDbStore.TimespanFilterSlots.ALL.ordinal()) {
            Context context = getContext();
            if (context != null && (string = context.getString(R.string.job_list_filter_all)) != null) {
                label = string;
                Intrinsics.checkNotNullExpressionValue(label, "when (timeSpanSlotFilter…\n        else -> \"\"\n    }");
                return label;
            }
        } else if (timespan == TimeSlotDbStore.TimespanFilterSlots.TODAY.ordinal()) {
            Context context = getContext();
            if (context != null && (string = context.getString(R.string.job_list_today)) != null) {
                label = string;
                Intrinsics.checkNotNullExpressionValue(label, "when (timeSpanSlotFilter…\n        else -> \"\"\n    }");
                return label;
            }
        } else if (timespan == TimeSlotDbStore.TimespanFilterSlots.PREVIOUS_WEEK.ordinal()) {
            Context context = getContext();
            if (context != null && (string = context.getString(R.string.job_list_previous_week)) != null) {
                label = string;
                Intrinsics.checkNotNullExpressionValue(label, "when (timeSpanSlotFilter…\n        else -> \"\"\n    }");
                return label;
            }
        } else if (timespan == TimeSlotDbStore.TimespanFilterSlots.NEXT_WEEK.ordinal()) {
            Context context = getContext();
            if (context != null && (string = context.getString(R.string.job_list_filter_next_week)) != null) {
                label = string;
                Intrinsics.checkNotNullExpressionValue(label, "when (timeSpanSlotFilter…\n        else -> \"\"\n    }");
                return label;
            }
        } else if (timespan == TimeSlotDbStore.TimespanFilterSlots.THIS_WEEK.ordinal()) {
            Context context = getContext();
            if (context != null && (string = context.getString(R.string.job_list_this_week)) != null) {
                label = string;
                Intrinsics.checkNotNullExpressionValue(label, "when (timeSpanSlotFilter…\n        else -> \"\"\n    }");
                return label;
            }
        } else if (timespan == TimeSlotDbStore.TimespanFilterSlots.PAST.ordinal()) {
            Context context = getContext();
            if (context != null && (string = context.getString(R.string.job_list_past)) != null) {
                label = string;
                Intrinsics.checkNotNullExpressionValue(label, "when (timeSpanSlotFilter…\n        else -> \"\"\n    }");
                return label;
            }
        }
        label = empty;
        Intrinsics.checkNotNullExpressionValue(label, "when (timeSpanSlotFilter…\n        else -> \"\"\n    }");
        return label;
    }

    @Override
    public boolean onCreate() {
        // Registers the single route on this instance's matcher. ContentProvider.onCreate runs
        // before any query is served.
        UriMatcher uriMatcher = this.uriMatcher;
        if (uriMatcher != null) {
            uriMatcher.addURI(authority, "slots", matchCode);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        JSONObject jSONObject;
        Intrinsics.checkNotNullParameter(uri, "uri");
        FaDataStores instance = FaDataStores.getInstance();
        // Counts cursor with one row; the columns are in the same order as the values added to it
        // below.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{idColumn, totalSlotsColumn, scheduledSlotsColumn, activeSlotsColumn, pausedSlotsColumn, completedSlotsColumn, travellingSlotsColumn});
        String search = "";
        int jobState = 0;
        // Defaults used when the selection is blank: no search text, state 0 for all states, and
        // timespan ordinal 1.
        int jobFilter = 1;
        try {
            if (!StringUtils.isBlank(selection)) {
                jSONObject = new JSONObject(selection);
                search = jSONObject.optString("search");
                // job_filter is used directly as an index into TimespanFilterSlots.values(), so a
                // value outside the enum's range throws ArrayIndexOutOfBoundsException below.
                jobFilter = jSONObject.optInt("job_filter", 1);
                // optInt gives 0 when job_state is absent, which selects all states.
                jobState = jSONObject.optInt("job_state");
            } else {
                jSONObject = null;
            }
        } catch (JSONException e) {
            // Malformed JSON leaves query as the original JSONException, not wrapped in another
            // exception.
            throw rethrow(e);
        }
        // The first row carries the slot counts.
        TimeSlotDbStore.SlotStats slotStats = instance.timeSlotStore.getSlotStatsFromRows(jobState, TimeSlotDbStore.TimespanFilterSlots.values()[jobFilter], search);
        // state1 to state4 fill the scheduled, active, paused and completed columns, and
        // substate16 fills the travelling column. This counts row has _id 1.
        matrixCursor.addRow(new Object[]{1, slotStats.total(), slotStats.state1, slotStats.state2, slotStats.state3, slotStats.state4, slotStats.substate16});
        // Built with the same state, timespan and search arguments as the counts.
        Cursor slotCursor = FaDataStores.getInstance().timeSlotStore.getSlotCursor(jobState, TimeSlotDbStore.TimespanFilterSlots.values()[jobFilter], search);
        boolean isEmpty = false;
        // Emptiness is judged only by the count of the selected state, or by the total when the
        // state is 0. For example, job_state 3 with state3 equal to 0 counts as empty even if
        // other states have slots.
        if (jobState != 0) {
            if (jobState == 1) {
                isEmpty = slotStats.state1 == 0;
            } else if (jobState == 2) {
                isEmpty = slotStats.state2 == 0;
            } else if (jobState == 3) {
                isEmpty = slotStats.state3 == 0;
            } else if (jobState == 4) {
                isEmpty = slotStats.state4 == 0;
            }
        } else {
            isEmpty = slotStats.total() == 0;
        }
        // When the selected state has no slots, a row with the empty-state messages follows.
        MatrixCursor matrixCursor2 = null;
        if (isEmpty) {
            // With search text, the message row gets two columns: the search-over line built with
            // the counts cursor and the no-results line naming the search. Without search text, it
            // gets one no-results line for the state and timespan.
            if (StringUtils.isNotBlank(search)) {
                MatrixCursor matrixCursor3 = new MatrixCursor(new String[]{idColumn, emptyMessageColumn, emptySubMessageColumn});
                // The message row has _id 2.
                matrixCursor3.addRow(new Object[]{2, buildSearchOverMessage(jobState, jobFilter, matrixCursor), buildSearchNoResultsMessage(search)});
                matrixCursor2 = matrixCursor3;
            } else {
                MatrixCursor matrixCursor4 = new MatrixCursor(new String[]{idColumn, emptyMessageColumn});
                matrixCursor4.addRow(new Object[]{2, buildNoResultsMessage(jobState, jobFilter)});
                matrixCursor2 = matrixCursor4;
            }
        }
        Intrinsics.checkNotNullExpressionValue(slotCursor, "slotCursor");
        // An empty slot cursor is closed and left out, so the merged result does not hold it open.
        if (slotCursor.getCount() <= 0) {
            slotCursor.close();
            slotCursor = null;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(matrixCursor);
        if (matrixCursor2 != null) {
            arrayList.add(matrixCursor2);
        }
        if (slotCursor != null) {
            arrayList.add(slotCursor);
        }
        // MergeCursor skips null entries, so the result has one to three parts. Each part has its
        // own columns, so readers must resolve column indexes while positioned on the row they
        // read. For example, a search with no hits yields the counts row, then the message row,
        // and nothing else.
        return new MergeCursor(new Cursor[]{matrixCursor, matrixCursor2, slotCursor});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so the exception is thrown unchanged and the method
        // never returns normally. The RuntimeException return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }

    /**
     * Getters that expose the public column names and the slot URI by returning the same static
     * constants.
     */
    public static final class Companion {
        private Companion() {
        }

        public final String getActiveSlotsColumn() {
            return SlotContentProvider.activeSlotsColumn;
        }

        public final String getCompletedSlotsColumn() {
            return SlotContentProvider.completedSlotsColumn;
        }

        public final String getPausedSlotsColumn() {
            return SlotContentProvider.pausedSlotsColumn;
        }

        public final String getScheduledSlotsColumn() {
            return SlotContentProvider.scheduledSlotsColumn;
        }

        public final String getTotalSlotsColumn() {
            return SlotContentProvider.totalSlotsColumn;
        }

        public final String getTravellingSlotsColumn() {
            return SlotContentProvider.travellingSlotsColumn;
        }

        public final String getEmptyMessageColumn() {
            return SlotContentProvider.emptyMessageColumn;
        }

        public final String getEmptySubMessageColumn() {
            return SlotContentProvider.emptySubMessageColumn;
        }

        public final Uri getSlotsUri() {
            return SlotContentProvider.slotsUri;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
