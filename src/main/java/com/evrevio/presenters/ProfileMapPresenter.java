/*
 * Shows a Google Map as a fixed preview of one position: when the map is ready, it turns off the
 * my-location layer, every gesture, the compass and traffic, moves the camera straight to the
 * point at zoom 14, and draws a circle with no outline around it.
 */
package com.evrevio.presenters;

import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class ProfileMapPresenter implements OnMapReadyCallback {

    private final LatLng mLatLng;

    public ProfileMapPresenter(LatLng latLng){
        mLatLng = latLng;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.setTrafficEnabled(false);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 14));


            /* Circle */
        CircleOptions mCircle = new CircleOptions();
        mCircle.center(mLatLng);
        // CircleOptions radius is in metres, so this circle spans 200 m around the point.
        mCircle.radius(200);
        mCircle.strokeColor(Color.TRANSPARENT);

        // The high byte 0x40 is the ARGB alpha, so the fill is about a quarter opaque and the map
        // stays readable underneath.
        mCircle.fillColor(0x4052458E);
        googleMap.addCircle(mCircle);
    }
}
