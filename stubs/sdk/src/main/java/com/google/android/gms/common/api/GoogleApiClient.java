package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play services' client (a device service Robolectric lacks). Connecting
 * succeeds at once on this device and tells the connection callbacks on the main thread. Members
 * keep the names the app calls them by.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public final Context context;
    private final List<Api> apis = new CopyOnWriteArrayList<>();
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private boolean connected;

    private GoogleApiClient(Context context)
    {
        this.context = context;
    }

    public static class Builder
    {
        private final GoogleApiClient client;

        public Builder(Context context)
        {
            client = new GoogleApiClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }

        /** Adds an API. */
        public Builder a(Api api)
        {
            client.apis.add(api);
            return this;
        }

        /** Adds connection callbacks. */
        public Builder b(ConnectionCallbacks callbacks)
        {
            client.callbacks.add(callbacks);
            return this;
        }

        /** Adds a connection-failed listener. */
        public Builder c(OnConnectionFailedListener listener)
        {
            client.failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api)
        {
            return a(api);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            return b(callbacks);
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return c(listener);
        }

        public GoogleApiClient build()
        {
            return d();
        }

        /** Builds the client. */
        public GoogleApiClient d()
        {
            return client;
        }
    }

    /** Connects, then tells the callbacks. */
    public void d()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            for (ConnectionCallbacks c : callbacks)
            {
                c.onConnected(null);
            }
        });
    }

    /** Disconnects. */
    public void e()
    {
        connected = false;
    }

    /** Whether connected. */
    public boolean j()
    {
        return connected;
    }

    /** Registers connection callbacks. */
    public void k(ConnectionCallbacks c)
    {
        callbacks.add(c);
    }

    /** Unregisters connection callbacks. */
    public void m(ConnectionCallbacks c)
    {
        callbacks.remove(c);
    }

    public void connect()
    {
        d();
    }

    public void disconnect()
    {
        e();
    }

    public boolean isConnected()
    {
        return j();
    }

    public void registerConnectionCallbacks(ConnectionCallbacks c)
    {
        k(c);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks c)
    {
        m(c);
    }
}
