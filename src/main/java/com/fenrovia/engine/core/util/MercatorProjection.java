package com.fenrovia.engine.core.util;

/**
 * Degrees to pixels of the Web Mercator world map and back; at a zoom level the map is
 * 256 * 2^zoom pixels wide, with pixel 0,0 at longitude -180 on the northern edge.
 */
public class MercatorProjection {
    private static double mapSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    public static double longitudeToPixelX(double longitude, float zoom) {
        return (longitude + 180) / 360 * mapSize(zoom);
    }

    public static double latitudeToPixelY(double latitude, float zoom) {
        double sinLatitude = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize(zoom);
    }

    public static double pixelXToLongitude(double pixelX, float zoom) {
        return pixelX / mapSize(zoom) * 360 - 180;
    }

    public static double pixelYToLatitude(double pixelY, float zoom) {
        double y = 0.5 - pixelY / mapSize(zoom);
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }
}
