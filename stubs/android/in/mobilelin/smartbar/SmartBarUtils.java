// Stand-in for SmartBarUtils (in.mobilelin.smartbar), which no package registry serves: the
// SmartBar is a Meizu device feature. Only Meizu devices are taken to have one.
package in.mobilelin.smartbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

public final class SmartBarUtils {

    private SmartBarUtils() {
    }

    public static boolean hasSmartBar() {
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // 隐藏 SmartBar（魅族上它即导航栏）
    public static void hide(Activity activity, Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
