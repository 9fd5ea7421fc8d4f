package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixsatra.app.data.Mitel;

import java.util.Map;

/**
 * Hands the current job to the messaging (communicator) app and opens it. Values put here are
 * kept until removed and go with each open as extras. (Written for this build from its callers.)
 */
public class MessagingBridge {

    private static SharedPreferences values(Context context) {
        return context.getSharedPreferences("messaging_bridge", Context.MODE_PRIVATE);
    }

    public static void putValue(Context context, String key, String value) {
        values(context).edit().putString(key, value).apply();
    }

    public static void removeValue(Context context, String key) {
        values(context).edit().remove(key).apply();
    }

    public static void openMessages(Context context, Mitel session) {
        openSection(context, session, null);
    }

    public static void openSection(Context context, Mitel session, String section) {
        if (!Mitel.isCommunicatorInstalled(context)) {
            return;
        }
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(Mitel.getCommunicatorPackage(context));
        if (intent == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : values(context).getAll().entrySet()) {
            intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
        }
        if (section != null) {
            intent.putExtra("section", section);
        }
        context.startActivity(intent);
    }
}
