// Stand-in for Google Play services' LocationSettingsStates: which location providers are on.
package com.google.android.gms.location;

public class LocationSettingsStates {

    private final boolean gpsUsable;
    private final boolean networkLocationUsable;

    public LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }
}
