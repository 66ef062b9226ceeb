/*
 * Computes the great-circle distance in metres between two latitude/longitude points given in
 * degrees.
 */
package brirovel.weihuishang.anzvdfsi.util;

public final class GeographicalUtil {
    private static final double EARTH_RADIUS = 6378137; // 赤道半径，米

    private GeographicalUtil() {
    }

    // 两点间的球面距离（米），haversine 公式
    public static float distance(float lat1, float lon1, float lat2, float lon2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double sinDLat = Math.sin((radLat2 - radLat1) / 2);
        double sinDLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double a = sinDLat * sinDLat + Math.cos(radLat1) * Math.cos(radLat2) * sinDLon * sinDLon;
        // min(1, …) stops rounding from pushing asin's argument past 1, which would give NaN. For
        // example, points 1° apart in latitude give R·π/180 ≈ 111,319 m.
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a))));
    }
}
