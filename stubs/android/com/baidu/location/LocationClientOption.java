// Stand-in for Baidu's location SDK (com.baidu.location), which no package registry serves:
// it is a device feature plus Baidu's servers. This one reports the device's own last known
// position from Android's LocationManager, with its address from android.location.Geocoder.
package com.baidu.location;

public class LocationClientOption {
    LocationMode mLocationMode = LocationMode.Hight_Accuracy;
    String mCoorType = "gcj02"; // 仅记录：报告的是设备自身的坐标（WGS-84）
    boolean mIsNeedAddress;

    // 常量名沿用百度 SDK 的拼写
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }
}
