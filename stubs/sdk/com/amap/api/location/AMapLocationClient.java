/* Stand-in for the AMap location SDK (com.amap.api:location is served but, with no key service and no network, never registers with LocationManager nor calls its listener here). It hands on to Android's LocationManager. */
package com.amap.api.location;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

public class AMapLocationClient {
    private final Context mContext;
    private final LocationManager mLocationManager;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;
    private boolean mStarted;
    private int mBackgroundNotificationId = -1;

    private final LocationListener mSystemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mOption.isOnceLocation()) {
                stopLocation();
            }
            if (mListener != null) {
                mListener.onLocationChanged(new AMapLocation(location));
            }
        }
    };

    public AMapLocationClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    /** Fixes come from the device's GPS provider, at most one per option interval. */
    @SuppressLint("MissingPermission")
    public void startLocation() {
        stopLocation();
        // Only the GPS provider is asked, whatever the mode; the SDK also uses network
        // positioning, and here fixes get no address and errorCode stays 0.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.getInterval(),
                mOption.getDeviceModeDistanceFilter(), mSystemListener, Looper.getMainLooper());
        mStarted = true;
    }

    public void stopLocation() {
        if (mStarted) {
            mLocationManager.removeUpdates(mSystemListener);
            mStarted = false;
        }
    }

    /** Keeps the given notification shown while locating in the background. */
    public void enableBackgroundLocation(int notificationId, Notification notification) {
        mBackgroundNotificationId = notificationId;
        // Only posts the notification; the SDK instead runs its location service in the foreground
        // with it.
        mContext.getSystemService(NotificationManager.class).notify(notificationId, notification);
    }

    public void disableBackgroundLocation(boolean removeNotification) {
        if (removeNotification && mBackgroundNotificationId != -1) {
            mContext.getSystemService(NotificationManager.class).cancel(mBackgroundNotificationId);
        }
        mBackgroundNotificationId = -1;
    }

    public void onDestroy() {
        stopLocation();
        disableBackgroundLocation(true);
    }

    @SuppressLint("MissingPermission")
    public AMapLocation getLastKnownLocation() {
        try {
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location == null ? null : new AMapLocation(location);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Does nothing here; the SDK's version answers location requests from the WebView's pages.
     */
    public void startAssistantLocation(WebView webView) {
    }

    public void stopAssistantLocation() {
    }
}
