/*
 * Shows a screen for when the network is unavailable, with only the close menu. A handler opens
 * the system wireless settings, and needCheckNetworkStatus returns false to exempt this screen
 * from the base class's network check.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.weihuishang.brirovel.R;

public class NoConnectionActivity extends WeiPingTaiActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle("网络连接不可用");
    }

    @Override
    protected int menusKeys() {
        return MENU_ID_CLOSE.getKey();
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_no_connection;
    }

    public void gotoNetworkSetting(View v) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }

    @Override
    protected boolean needCheckNetworkStatus() {
        return false;
    }
}
