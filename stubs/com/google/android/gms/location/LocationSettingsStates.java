// Stand-in for Google Play services' LocationSettingsStates: the providers' states a settings check gives (the app reads none).
package com.google.android.gms.location;

public class LocationSettingsStates {
}
