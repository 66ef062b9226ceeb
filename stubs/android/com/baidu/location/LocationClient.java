// Stand-in for Baidu's location SDK (com.baidu.location), which no package registry serves:
// it is a device feature plus Baidu's servers. This one reports the device's own last known
// position from Android's LocationManager, with its address from android.location.Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private static final String[] PROVIDERS = {
            LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER
    };

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    public LocationClient(Context context) {
        mContext = context;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    // 可在任意线程调用；结果在主线程交给监听器
    public void start() {
        // This stub reads the last known fix once and posts a single report. Baidu's
        // LocationClient instead starts its location service and delivers fixes asynchronously,
        // repeatedly when a scan span is set.
        mStarted = true;
        final BDLocation location = locate();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStarted) {
                    return; // stop() 之后不再报告
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        mStarted = false;
    }

    private BDLocation locate() {
        Location last = lastKnownLocation();
        if (last == null) {
            return new BDLocation(format(System.currentTimeMillis()), 0, 0, 0,
                    BDLocation.TypeCriteriaException, null);
        }
        String addr = mOption.mIsNeedAddress ? address(last.getLatitude(), last.getLongitude()) : null;
        // Every fix is reported as TypeNetWorkLocation (161), even one from the GPS provider,
        // which Baidu's SDK reports as TypeGpsLocation (61). The option's location mode is
        // ignored.
        return new BDLocation(format(last.getTime()), last.getLatitude(), last.getLongitude(),
                last.getAccuracy(), BDLocation.TypeNetWorkLocation, addr);
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // 无定位权限或无此 provider：视为无位置
            }
        }
        return null;
    }

    private String address(double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (address.getAddressLine(i) != null) {
                    sb.append(address.getAddressLine(i));
                }
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception e) {
            return null; // Geocoder 不可用或查询失败：没有地址
        }
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }
}
