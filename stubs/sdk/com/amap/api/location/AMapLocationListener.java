/* Stand-in for the AMap location SDK (com.amap.api:location is served but, with no key service and no network, never registers with LocationManager nor calls its listener here). It hands on to Android's LocationManager. */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
