package com.caltatec.location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.location.Address;
import android.location.Geocoder;

/**
 * The host's geocoding service for the tests (a device asks its location provider's): names the
 * province and city of the nearest city centre it knows, within 60 km; nothing farther out.
 */
@Implements(Geocoder.class)
public class CityGeocoder {

    /** Province, city, latitude, longitude (WGS-84). */
    private static final Object[][] CITIES = {
            { "北京市", "北京市", 39.9042, 116.4074 },
            { "上海市", "上海市", 31.2304, 121.4737 },
            { "广东省", "深圳市", 22.5431, 114.0579 },
    };

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> out = new ArrayList<Address>();
        for (Object[] c : CITIES) {
            if (backend.Store.distance(lat, lng, (Double) c[2], (Double) c[3]) < 60000 && out.size() < max) {
                Address a = new Address(Locale.SIMPLIFIED_CHINESE);
                a.setAdminArea((String) c[0]);
                a.setLocality((String) c[1]);
                a.setLatitude(lat);
                a.setLongitude(lng);
                out.add(a);
            }
        }
        return out;
    }
}
