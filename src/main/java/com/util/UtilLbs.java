package com.util;

/**
 * Great-circle distance on the earth.
 */
public class UtilLbs {

    /** Mean earth radius in kilometres. */
    private static final double EARTH_RADIUS_KM = 6371.0088;

    /**
     * Distance in kilometres between two latitude/longitude points (degrees), by the haversine
     * formula, rounded to two decimals.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat2 - radLat1;
        double dLng = Math.toRadians(lng2) - Math.toRadians(lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double km = EARTH_RADIUS_KM * c;
        return Math.round(km * 100) / 100.0;
    }
}
