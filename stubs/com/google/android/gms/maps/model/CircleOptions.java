// Stand-in for Google Maps' CircleOptions: a circle to draw on a map.
package com.google.android.gms.maps.model;

/**
 * Has no getters, unlike the real class.
 */
public class CircleOptions {

    private LatLng center;
    private double radius;
    private int strokeColor;
    private int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
