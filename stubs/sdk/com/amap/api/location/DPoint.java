/* Stand-in for the AMap location SDK (com.amap.api:location is served but, with no key service and no network, never registers with LocationManager nor calls its listener here). It hands on to Android's LocationManager. */
package com.amap.api.location;

/**
 * Unlike the SDK's DPoint, it is fixed at construction, with no setters.
 */
public class DPoint {
    private final double latitude;
    private final double longitude;

    public DPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
