/*
 * Lists the sync log messages from messageStore in a RecyclerView. On each resume, the database is
 * queried only when there is no adapter yet or the adapter has no items. Messages shorter than two
 * characters are skipped. The first and last rows show the full date and time, while the rows
 * between show only the time, with seconds appended in every case.
 */
package com.ixsatra.app.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.SyncLogMessage;
import com.ixsatra.app.utils.DateUtils;

import java.util.ArrayList;

import hirondelle.date4j.DateTime;

public class SyncDetailsActivityFragment extends Fragment {

    /**
     * The adapter is kept across resumes, so once it has items, later onResume calls reuse it
     * without querying again.
     */
    SyncLogsRecyclerViewAdapter adapter;
    private View rootView;
    private RecyclerView recyclerView;

    public SyncDetailsActivityFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sync_details, container, false);
        return rootView;
    }

    private void loadSyncLogs(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.sync_activity_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The existing adapter, which may still be null, is attached first so a recreated view
        // shows the list already loaded.
        recyclerView.setAdapter(adapter);
        // A non-empty adapter is never reloaded, so messages logged while this fragment lives do
        // not appear until it is created again.
        if(adapter == null || adapter.getItemCount() == 0) {
            // load the sync log messages from the database
            Cursor cursor = FaDataStores.getInstance().messageStore.getMessagesCursor();
            // A query with zero rows shows the no_logs_message view instead of the list.
            if(cursor.getCount() > 0) {
                ArrayList<SyncLogMessage> messages = new ArrayList<>();
                cursor.moveToFirst();

                do {
                    // Fields are read by position, so column 2 must hold the message text and
                    // column 3 its epoch-second timestamp.
                    String message = cursor.getString(2);
                    // Null, empty and one-character messages are left out.
                    if (message != null && message.length() > 1) {
                        long timestamp = cursor.getLong(3);
                        messages.add(new SyncLogMessage(message, timestamp));
                    }
                } while (cursor.moveToNext());

                // If every row was skipped, the adapter ends up with zero items, and the next
                // onResume queries again.
                adapter = new SyncLogsRecyclerViewAdapter(messages);
                recyclerView.setAdapter(adapter);
            }else{
                rootView.findViewById(R.id.no_logs_message).setVisibility(View.VISIBLE);
            }
            // The cursor is closed in both the filled and the empty case.
            cursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSyncLogs();
    }

    public class SyncLogsRecyclerViewAdapter extends RecyclerView.Adapter<SyncLogsRecyclerViewAdapter.ViewHolder> {
        ArrayList<SyncLogMessage> messages;

        public SyncLogsRecyclerViewAdapter(ArrayList<SyncLogMessage> messages){
            this.messages = messages;
        }

        @Override
        public SyncLogsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sync_log_message,
                            parent,
                            false);
            return new ViewHolder(item);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            String message = messages.get(position).getMessage();
            long timestamp = messages.get(position).getTimestamp();

            holder.messageText.setText(message);

            // For three rows, rows 0 and 2 get the date and time and row 1 gets only the time. A
            // single row matches both conditions.
            if(position == 0 || position == messages.size() - 1){
                DateTime dateTime = DateUtils.toLocal(
                        DateUtils.fromEpochSeconds(timestamp)
                );

                String timeString = DateUtils.formatDateTimeOrder(holder.container.getContext(), dateTime, DateUtils.DateTimeOrder.DATE_TIME);
                if(dateTime != null){
                    // Seconds are appended without zero padding, so second 5 shows as ":5".
                    // Nothing is appended when the conversion returned null.
                    timeString += ":" + dateTime.getSecond();
                }

                holder.timeText.setText(timeString);
            }else{
                DateTime dateTime = DateUtils.toLocal(
                        DateUtils.fromEpochSeconds(timestamp)
                );

                String timeString = DateUtils.formatDateTimeOrder(holder.container.getContext(), dateTime, DateUtils.DateTimeOrder.TIME);
                if(dateTime != null){
                    timeString += ":" + dateTime.getSecond();
                }

                holder.timeText.setText(timeString);
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Looks up the message and time text views once for each inflated item, so binding a row
         * does no further view lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View container;
            public final TextView messageText;
            public final TextView timeText;

            public ViewHolder(View container) {
                super(container);
                this.container = container;
                this.messageText = (TextView) container.findViewById(R.id.message);
                this.timeText = (TextView) container.findViewById(R.id.time);
            }

        }

    }
}
