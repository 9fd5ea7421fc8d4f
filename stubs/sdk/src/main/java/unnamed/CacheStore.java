package unnamed;

import android.content.Context;

import com.ixsatra.app.utils.LogUtils;

import java.io.IOException;

/**
 * Stand-in for the remote logging library (not served here), opened by FAApplication with the
 * logger's token. The service cannot be reached from here, so each entry is kept in the app's own
 * log (LogUtils), which LogsActivity shows, shares and clears.
 */
public class CacheStore
{
    private final Context context;
    private final String token;

    private CacheStore(Context context, String token)
    {
        this.context = context;
        this.token = token;
    }

    /**
     * Arguments as FAApplication passes them: whether to post over HTTP, use SSL, go through a data
     * hub, the hub's address and port, the log token, whether to add the host name.
     */
    public static CacheStore open(Context context, boolean httpPost, boolean ssl, boolean dataHub,
                                  String dataHubAddress, int dataHubPort, String token, boolean logHostName)
            throws IOException
    {
        return new CacheStore(context, token);
    }

    public void log(String message)
    {
        LogUtils.companion.writeLog(context, message);
    }

    public void addEntry(String message)
    {
        log(message);
    }
}
