/*
 * Receives managed-configuration intents from MobileIron, applies them through
 * FAApplication.readUserEmail and replies with the success or error intent supplied in the same
 * extras. As an IntentService it handles one intent at a time on a worker thread. Intents are
 * refused unless the app is MobileIron-wrapped, and only the com.mobileiron.HANDLE_CONFIG action
 * is acted on, while bundleToString only builds log text.
 */
package com.ixsatra.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixsatra.app.FAApplication;

import java.util.HashMap;

public class FAMobileIronConfigService extends IntentService {

    public FAMobileIronConfigService() {
        super("FAMIConfigService");
    }
    /**
     * Renders a bundle for logging, recursing into nested bundles and into the extras of nested
     * intents, and gives an empty string for null. With a=x and a nested bundle b holding c=y, the
     * output looks like {a=x, b=Bundle <{c=y}>}, with key order set by the HashMap rather than by
     * insertion.
     */
    private static String bundleToString(Bundle b) {

        if (b == null) {
            return "";
        }

        HashMap<String, String> bundStrs = new HashMap<>();

        for (String key : b.keySet()) {
            Object obj = b.get(key);

            if (obj instanceof Intent) {
                bundStrs.put(key, "Intent <" + bundleToString(((Intent) obj).getExtras()) + ">");
            } else if (obj instanceof Bundle) {
                bundStrs.put(key, "Bundle <" + bundleToString((Bundle) obj) + ">");
            } else {
                bundStrs.put(key, b.getString(key));
            }
        }

        return bundStrs.toString();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!FAApplication.isMobileIronWrapped()) {
            Log.d("FAMIConfigService", "Refusing configuration intent as we are not wrapped!");
            return;
        }
        String action = intent.getAction();
        if ("com.mobileiron.HANDLE_CONFIG".equals(action)) {

            Log.d("FAMIConfigService", "Config received from MI");

            Log.d("FAMIConfigService",
                    "Received intent : " + intent + " " +
                            bundleToString(intent.getExtras()) + " from package " +
                            intent.getStringExtra("packageName"));

            Bundle configuration = intent.getBundleExtra("config");
            Log.d("FAMIConfigService",
                    "Received config: " + (configuration == null ? "No config!" :
                            bundleToString(configuration)));

            // The boolean from readUserEmail alone decides whether the success or the error reply
            // intent is sent.
            if(FAApplication.readUserEmail(configuration)) {

                /* Report to MobileIron that the config was applied, using the intent it supplied */
                Intent configResultIntent = intent.getParcelableExtra("configAppliedIntent");
                // The reply is started only when it resolves to a component whose package name
                // starts with com.mobileiron., so a supplied intent that points elsewhere is
                // dropped.
                if (configResultIntent != null &&
                        configResultIntent.resolveActivity(getPackageManager())
                                .getPackageName().startsWith("com.mobileiron.")) {
                    startService(configResultIntent);
                }

            } else {

                /* Report to MobileIron that the config failed, using the intent it supplied */
                Intent configErrorIntent = intent.getParcelableExtra("configErrorIntent");

                if (configErrorIntent != null &&
                        configErrorIntent.resolveActivity(getPackageManager())
                                .getPackageName().startsWith("com.mobileiron.")) {

                    configErrorIntent.putExtra("errorString","This is a sample error message.");
                    startService(configErrorIntent);
                }
            }
        }
    }

}
