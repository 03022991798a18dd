/*
 * Wraps one Google Play services ConnectionResult, which is set at construction and can only be
 * read afterwards.
 */
package com.solbetor.finder.models.map.events;

import com.google.android.gms.common.ConnectionResult;

public class ConnectionHolder {

    private ConnectionResult connectionResult;

    public ConnectionHolder(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }

}
