/*
 * Builds an Api descriptor named "ActivityRecognition.API" from a static client key and builder
 * when the class loads, keeping no reference to it; create passes the Context to a new y2.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class ActivityRecognitionHelper {

    private final static Api.ClientKey clientKey = new Api.ClientKey<>();
    private final static Api.AbstractClientBuilder callbacks = new u64();

    static {
        new Api<>("ActivityRecognition.API", callbacks, clientKey);
        new nf4();
    }

    public static y2 create(Context context) {
        return new y2(context);
    }
}
