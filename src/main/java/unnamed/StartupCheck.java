package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.ixsatra.app.FAApplication;

/**
 * Run as each screen starts: a screen of the signed-in app shown while no one is signed in (after
 * sign-out, or reopened from recents once the data was wiped) hands over to the sign-in screen.
 */
public final class StartupCheck {
    private StartupCheck() {
    }

    public static boolean isNeeded(Activity activity) {
        return !FAApplication.isSettingsComplete();
    }

    public static void run(Activity activity) {
        Intent intent = new Intent(activity, FAApplication.getAuthActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
