/* Stand-in for the AMap location SDK (com.amap.api:location is served but, with no key service and no network, never registers with LocationManager nor calls its listener here). It hands on to Android's LocationManager. */
package com.amap.api.location;

import android.location.Location;

/**
 * Unlike the SDK's class, no address or error text: just the copied Location data and errorCode.
 */
public class AMapLocation extends Location {
    private int errorCode;

    public AMapLocation(Location location) {
        super(location);
    }

    /** 0 for a good fix. */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String toStr() {
        return "{lat:" + getLatitude() + ", lon:" + getLongitude() + ", accuracy:" + getAccuracy()
                + ", errorCode:" + errorCode + "}";
    }
}
