/*
 * Connection never fails here: added APIs and failure listeners are ignored, and connect always
 * posts onConnected with a null hint to every registered callback.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play services' client (a device service Robolectric lacks). Connecting
 * succeeds at once on this device and tells the connection callbacks on the main thread.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public final Context context;
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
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

        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return client;
        }
    }

    public void connect()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            for (ConnectionCallbacks c : callbacks)
            {
                c.onConnected(null);
            }
        });
    }

    public void disconnect()
    {
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks c)
    {
        callbacks.add(c);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks c)
    {
        callbacks.remove(c);
    }
}
