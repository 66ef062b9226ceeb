package brirovel.weihuishang.anzvdfsi.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeiPingTaiUtilTest {
    // the user stands at 南山鲜果铺, as Home1Fra stores a location
    private static final String AT_NANSHAN = "{\"latitude\":\"22.533191\",\"lontitude\":\"113.930478\",\"addr\":\"南山\"}";

    @Test
    public void shopDistanceFromTheUsersLocation() {
        // 华强北数码城 ("<longitude>,<latitude>") lies about 16.06 km east of 南山鲜果铺
        assertEquals(String.format("约%.2f公里", 16.06), WeiPingTaiUtil.shopDis("114.085947,22.547049", AT_NANSHAN));
    }

    @Test
    public void noDistanceWithoutBothLocations() {
        // Each case lacks a position: an empty shop location, a longitude with no latitude, and no
        // stored user location.
        assertEquals("无法定位", WeiPingTaiUtil.shopDis("", AT_NANSHAN));
        assertEquals("无法定位", WeiPingTaiUtil.shopDis("114.085947", AT_NANSHAN));
        assertEquals("无法定位", WeiPingTaiUtil.shopDis("114.085947,22.547049", null));
    }
}
