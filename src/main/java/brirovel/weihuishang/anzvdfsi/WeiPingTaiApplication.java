/*
 * Holds app-wide services that other classes reach through getInstance(), which is null until
 * onCreate has run. onCreate sets up the image loader, a default cookie store and a disk cache of
 * strings, and the Volley queue is built on first use. getCacheEntry and setCacheEntry turn a
 * cache that failed to open, a missing entry or an I/O error into null or a skipped write, so
 * callers see all of these as a miss.
 */
package brirovel.weihuishang.anzvdfsi;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jakewharton.disklrucache.DiskLruCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;

public class WeiPingTaiApplication extends Application {
    private static final String TAG = WeiPingTaiApplication.class.getSimpleName();

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; DiskLruCache evicts least recently used entries above
     * this size.
     */
    private static final long CACHE_MAX_SIZE = 4 * 1024 * 1024;

    private static WeiPingTaiApplication sInstance;

    private RequestQueue mRequestQueue;

    private DiskLruCache mDiskCache;

    public static WeiPingTaiApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // 登录的会话保存在 cookie 中，之后的请求都要带上
        CookieHandler.setDefault(new CookieManager());

        try {
            // The version code is passed as the cache version, so DiskLruCache drops all entries
            // after an app update. valueCount 1 gives each key one value, so 0 is the only valid
            // index for the methods below. If opening fails, mDiskCache stays null.
            mDiskCache = DiskLruCache.open(new File(getCacheDir(), "json"), getVersionCode(), 1, CACHE_MAX_SIZE);
        } catch (IOException e) {
            Log.e(TAG, "无法打开缓存: " + e.getMessage());
        }
    }

    public String getMetaData(String key) {
        try {
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Created on the first call and reused afterwards, so all requests share one queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails this gives 0, and onCreate then also uses 0 as the cache
            // version.
            return 0;
        }
    }

    public String getCacheEntry(String key, int index) {
        if (mDiskCache == null) {
            return null;
        }
        try {
            DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            try {
                return snapshot.getString(index);
            } finally {
                // Closing in finally releases the entry's file streams even if getString throws.
                snapshot.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    public void setCacheEntry(String key, int index, String value) {
        if (mDiskCache == null) {
            return;
        }
        try {
            // edit returns null while another edit of the same key is open, and then the value is
            // dropped without notice. commit makes the value visible to later reads.
            DiskLruCache.Editor editor = mDiskCache.edit(key);
            if (editor != null) {
                editor.set(index, value);
                editor.commit();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
