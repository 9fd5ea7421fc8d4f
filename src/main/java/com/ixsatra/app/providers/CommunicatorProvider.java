/*
 * Exposes the signed-in user's auth key, account details and the current job to other apps as
 * read-only key/value rows. query builds a fresh two-column KEY/VALUE MatrixCursor from
 * FAApplication's settings and current job, and the matched URI decides which rows go in. Insert,
 * update and delete change nothing and return 0, and insert and getType return null.
 */
package com.ixsatra.app.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Settings;

import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class CommunicatorProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri  uri, ContentValues values) {

		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private static int communicatorMatchCode = 1;
	private static int communicatorIdMatchCode = 2;
	private static String[] columnNames = {"KEY", "VALUE"};

	/**
	 * Authority com.ixsatra.app maps "Communicator" to code 1 and "Communicator/<digits>" to code
	 * 2; any other URI matches neither, so query returns an empty cursor.
	 */
	static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.ixsatra.app", "Communicator", communicatorMatchCode);
		uriMatcher.addURI("com.ixsatra.app", "Communicator/#", communicatorIdMatchCode);
	}

	@Override
	public Cursor query(Uri uri,
						String[] projection, // All columns are returned so this is ignored
						String selection,
						String[] selectionArgs,
						String orderBy) // Ignored, rows are always in the same order
	{
		final MatrixCursor cursor = new MatrixCursor(columnNames);
		final Settings settings = FAApplication.getSettings();

		// Plain Communicator path gives the token plus a job summary, each row added only when its
		// source is non-null.
		if (uriMatcher.match(uri) == communicatorMatchCode) {
			String userId = settings.getUserAuthKey();
			if (userId != null) {
				cursor.addRow(new String[] { "FACommsToken", userId });
			}

			Job job = FAApplication.getCurrentJob();
			if (job != null) {
				cursor.addRow(new String[] {"FAJobUuid", job.getUuid()});
				cursor.addRow(new String[] {"FAJobTitle", job.getJobId()});
				// Appending "" turns the scheduled time into its string form for the text column.
				cursor.addRow(new String[] {"FAJobDateStr",job.getEffectiveScheduledTime() + ""});
			}
		} else if (uriMatcher.match(uri) == communicatorIdMatchCode) {
			// -1 marks an unparseable id: "Communicator/99999999999" passes the # pattern but
			// overflows int, throws NumberFormatException and yields an empty cursor.
			int userId = -1;
			try {
				userId = Integer.parseInt(uri.getLastPathSegment());
			} catch (NumberFormatException nfe) {
			}

			if (userId != -1) {
				switch (userId) {
					// Id 1 returns user rows; the same auth key is published under two keys.
					case 1:
						String authKey = settings.getUserAuthKey();
						if (authKey != null) {
							cursor.addRow(new String[]{"FACommsToken", authKey});
							cursor.addRow(new String[] { "MitelUserAuthKey", authKey });
						}
						String appKey = settings.getAppApiKey();
						if (appKey != null) {
							cursor.addRow(new String[]{"MitelAppApiKey", appKey});
						}
						String user = settings.getUserName();
						if (user != null) {
							cursor.addRow(new String[] { "FAUser", user });
						}
						String realName = settings.getRealName();
						if (realName != null) {
							cursor.addRow(new String[] { "FAUserRealName", realName });
						}
						break;
					// Id 2 returns job rows; unlike the plain path, the job id goes under FAJobId
					// and FAJobTitle joins it with the recent date converted to local time and
					// formatted in the device zone, e.g. "(1234) " followed by that date.
					case 2: {
						Job job = FAApplication.getCurrentJob();
						if (job != null) {
							cursor.addRow(new String[]{"FAJobUuid", job.getUuid()});
							cursor.addRow(new String[]{"FAJobId", job.getJobId()});
							cursor.addRow(new String[]{"FAJobDateStr", job.getEffectiveScheduledTime() + ""});
							DateTime date = DateUtils.toLocal(job.getRecentDate());
							String dateStr = DateUtils.formatDateTimeInZone(
											FAApplication.getAppContext(),
											date,
											TimeZone.getDefault(),
									DateUtils.DateTimeOrder.DATE_TIME);
							cursor.addRow(new String[] { "FAJobTitle", "(" + job.getJobId() + ") " + dateStr });
						}
						break;
					}
					// Any other id leaves the cursor empty.
					default:
						break;
				}
			}
		}

		// A cursor is returned on every path, possibly with no rows, never null.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
