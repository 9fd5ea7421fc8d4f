/*
 * Shows the app's log text and keeps it current. The text is read from LogUtils when the screen is
 * set up, after each LogEvent posted on the EventBus while the activity is started, and after the
 * log is cleared. The menu can share the whole log as plain text through a chooser, or clear it
 * after the user confirms.
 */
package com.ixsatra.app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixsatra.app.R;
import com.ixsatra.app.events.LogEvent;
import com.ixsatra.app.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class LogsActivity extends AppCompatActivity {

	/**
	 * Both onCreate overloads call this, so the layout and toolbar are set up whichever one runs.
	 */
	private final void init() {
		setContentView(R.layout.activity_logs);
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("Custom Logs");
		}
		// This needs the layout set above, because it looks up logs_text.
		this.refreshLogText();
	}

	public final void shareLogs() {
		// The full log is read into a single string and sent as the message body.
		String shareText = LogUtils.getLog(this);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Servicely Tracking Logs");
		shareIntent.setType("text/plain");
		// The chooser lets the user pick the receiving app each time.
		this.startActivity(Intent.createChooser(shareIntent, "Servicely Tracking Logs"));
	}

	public final void refreshLogText() {
		TextView textView = (TextView) this.findViewById(R.id.logs_text);
		textView.setText(LogUtils.getLog(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_logs, menu);
		return true;
	}

	/**
	 * Runs on the main thread because it updates the TextView. Events arrive only while the
	 * activity is registered, between onStart and onStop.
	 */
	@Subscribe(
			threadMode = ThreadMode.MAIN
	)
	public final void onLogEvent(LogEvent event) {
		this.refreshLogText();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.share_logs:
				this.shareLogs();
				return true;
			case R.id.clear_logs:
				// The log is cleared only after "Yes". "No" uses the shared do-nothing listener.
				new AlertDialog.Builder(this).setTitle("Logs will be cleared.\nAre you sure?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						LogUtils.companion.clearLog(LogsActivity.this);
						LogsActivity.this.refreshLogText();
					}
				}).setNegativeButton("No", NoOpDialogListener.instance).show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with onStop, so no events reach a stopped activity.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
		this.init();
	}
}
