// Stand-in for Baidu's location SDK (com.baidu.location), which no package registry serves:
// it is a device feature plus Baidu's servers. This one reports the device's own last known
// position from Android's LocationManager, with its address from android.location.Geocoder.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
