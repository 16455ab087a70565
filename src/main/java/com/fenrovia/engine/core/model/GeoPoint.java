package com.fenrovia.engine.core.model;

/**
 * A point on the earth in degrees, ordered by latitude, then longitude.
 */
public class GeoPoint implements Comparable<GeoPoint> {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int compareTo(GeoPoint another) {
        int byLatitude = Double.compare(latitude, another.latitude);
        return byLatitude != 0 ? byLatitude : Double.compare(longitude, another.longitude);
    }
}
