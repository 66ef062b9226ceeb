/*
 * Small static helpers. They turn a location string and a stored user position into a distance
 * label, check whether the SIM allows calls, copy the objects out of a JSONArray, and hash URLs
 * into the cache keys used by the Cachable request classes.
 */
package brirovel.weihuishang.anzvdfsi.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeiPingTaiUtil {
    /**
     * currentLocation must not be null. "".equals(null) is false, so a null value reaches indexOf
     * and throws. myLocation is JSON with "latitude" and "lontitude" keys, spelled as the code
     * reads them.
     */
    public static final String shopDis(String currentLocation, String myLocation) {
        String disStr;
        if ("".equals(currentLocation) || currentLocation.indexOf(',') == -1 || null == myLocation)
        {// 未提供位置、不是正确的坐标格式、用户自己位置
            disStr = "无法定位";
        } else {
            // Only the first two comma-separated parts are used. Part 1 is passed before part 0,
            // in the same order as the latitude and lontitude values taken from the map.
            String[] locations = currentLocation.split(",");
            HashMap<String, String> locationMap = new Gson().fromJson(myLocation, HashMap.class);
            float dis = GeographicalUtil.distance(Float.valueOf(locations[1]), Float.valueOf(locations[0]), Float.valueOf(locationMap.get("latitude")), Float.valueOf(locationMap.get("lontitude")));
            // The distance is divided by 1000 and formatted to two decimals. For example, 1234.5
            // becomes 1.2345 and prints as "约1.23公里".
            dis /= 1000;
            disStr = String.format("约%.2f公里", dis);
        }
        return disStr;
    }

    public static boolean canCall(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        boolean result = false;
        // Every SIM state other than READY falls through with result still false.
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:
                result = true; // 仅SIM卡就绪时可拨号
                break;
        }
        return result;
    }

    public static ArrayList<JSONObject> convertJSONArray2ArrayList(JSONArray array) {
        // A null array gives null, not an empty list.
        ArrayList<JSONObject> arrayList = null;
        if (null != array) {
            arrayList = new ArrayList<>(array.length());
            // The list can end up shorter than the array. [{"a":1}, 5, {"b":2}] yields two
            // objects.
            for (int i = 0, j = array.length(); i < j; i++) {
                try {
                    arrayList.add(array.getJSONObject(i));
                } catch (JSONException e) {
                    // 跳过不是对象的元素
                }
            }
        }
        return arrayList;
    }

    /**
     * Same input URL gives the same key, which both Cachable listeners rely on to find each
     * other's cache entry.
     */
    public static String md5(String url) {
        return new Md5FileNameGenerator().generate(url);
    }
}
