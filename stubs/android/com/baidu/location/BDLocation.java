// Stand-in for Baidu's location SDK (com.baidu.location), which no package registry serves:
// it is a device feature plus Baidu's servers. This one reports the device's own last known
// position from Android's LocationManager, with its address from android.location.Geocoder.
package com.baidu.location;

public class BDLocation {
    public static final int TypeCriteriaException = 62; // 无法获取有效定位依据，定位失败
    public static final int TypeNetWorkLocation = 161;  // 网络定位结果

    private final String mTime;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final int mLocType;
    private final String mAddrStr;

    BDLocation(String time, double latitude, double longitude, float radius, int locType, String addrStr) {
        mTime = time;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mLocType = locType;
        mAddrStr = addrStr;
    }

    public String getTime() {
        return mTime;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public int getLocType() {
        return mLocType;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    // 运营商：0 为未知（百度的 OPERATORS_TYPE_UNKONW），此替身不识别运营商
    public int getOperators() {
        return 0;
    }
}
