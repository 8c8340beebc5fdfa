// Stand-in for Google Play services' GoogleApiClient (a connection to the Play services host).
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
