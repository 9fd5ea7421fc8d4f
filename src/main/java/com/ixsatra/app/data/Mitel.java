package com.ixsatra.app.data;

import android.content.Context;
import android.os.Handler;

import com.ixsatra.app.utils.SystemUtils;

/**
 * isSupported and isConnected always return false, and the status requests answer with fixed
 * values.
 */
public class Mitel {

	private static Mitel instance;
	private MitelStatus status = MitelStatus.OFFLINE;


	public interface OnStatusChangedListener {
		void onStatusChanged(MitelStatus status);
	}

	public interface OnUnreadMessagesChangedListener {
		void onUnreadMessagesChanged(int count);
	}


	public static boolean isSupported() {
		return false;
	}

	public static boolean isCommunicatorInstalled(Context context) {
		// Either package name counts as installed.
		return SystemUtils.isPackageInstalled(context, "com.ixsatra.communicator") || SystemUtils
				.isPackageInstalled(context, "com.facomm");
	}

	/**
	 * Lazily created and unsynchronized, so it should be called from one thread. The context is
	 * unused.
	 */
	public static Mitel getInstance(@SuppressWarnings("UnusedParameters") Context context) {
		if (instance == null) {
			instance = new Mitel();
		}
		return instance;
	}

	public static String getCommunicatorPackage(Context context) {
		if (SystemUtils.isPackageInstalled(context, "com.ixsatra.communicator")) {
			return "com.ixsatra.communicator";
		} else if (SystemUtils.isPackageInstalled(context, "com.facomm")) {
			return "com.facomm";
		}
		// Falls back to the first package name even when neither is installed.
		return "com.ixsatra.communicator";
	}

	public enum MitelStatus {
		OFFLINE,
		ONLINE,
		AWAY,
		BUSY
	}

	public enum MitelUnread {
		NO_UNREAD_MESSAGES,
		UNREAD_MESSAGES
	}


	public void setStatus(MitelStatus status) {
		this.status = status;
	}

	public void setStatusByIndex(int index) {
		// An out-of-range index is ignored. Indexes follow declaration order, e.g. 2 → AWAY.
		if (index >= 0 && index < MitelStatus.values().length) {
			setStatus(MitelStatus.values()[index]);
		}
	}

	public boolean isConnected() {
		return false;
	}

	public MitelStatus requestStatus(final OnStatusChangedListener listener) {
		if (listener != null) {
			// new Handler() binds to the calling thread's Looper, so this must run on a Looper
			// thread. The listener gets BUSY after 2000 ms; the return value is the current
			// status.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onStatusChanged(MitelStatus.BUSY);
				}
			}, 2000);
		}
		return status;
	}

	public int requestUnreadCount(final OnUnreadMessagesChangedListener listener) {
		if (listener != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Reports 4 after 2000 ms, while the immediate return is 0.
					listener.onUnreadMessagesChanged(4);
				}
			}, 2000);
		}
		return 0;
	}

}
