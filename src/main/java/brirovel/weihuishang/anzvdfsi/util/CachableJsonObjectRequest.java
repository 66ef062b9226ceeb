/*
 * Wraps JSON object requests so that each successful body is stored as text in the application
 * cache, keyed by the MD5 of the URL at index 0. A failed request is answered from that entry when
 * one exists. ProductListFragment uses it for its paged lists, so different pages or sort orders,
 * which differ in the URL, never share a cache entry.
 */
package brirovel.weihuishang.anzvdfsi.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CachableJsonObjectRequest extends JsonObjectRequest {
    /**
     * A null jsonRequest makes Volley send a GET, which is how ProductListFragment calls it. The
     * request body itself is not part of the cache key.
     */
    public CachableJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, new CachableResponseListener(listener, WeiPingTaiUtil.md5(url), 0),
                new CachableErrorListener(errorListener, listener, WeiPingTaiUtil.md5(url), 0));
    }
    
    private static class CachableErrorListener implements Response.ErrorListener {
        private Response.ErrorListener errorListener;
        private Response.Listener successListener;
        private String mCacheKey;
        private int mCacheIndex;
        
        public CachableErrorListener(Response.ErrorListener errorListener, Response.Listener successListener, String cacheKey, int cacheIndex) {
            this.errorListener = errorListener;
            this.successListener = successListener;
            this.mCacheKey = cacheKey;
            this.mCacheIndex = cacheIndex;
        }
        
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            String cache = WeiPingTaiApplication.getInstance().getCacheEntry(this.mCacheKey, this.mCacheIndex);
            // An empty or missing entry goes straight to the caller's error listener with the
            // original VolleyError.
            if (StringUtils.isNotEmpty(cache)) {
                try {
                    JSONObject jsonObject = new JSONObject(cache);
                    // On a cache hit, the success listener gets the stored JSON as if the network
                    // had answered, and the error listener is never called.
                    this.successListener.onResponse(jsonObject);
                } catch (JSONException e) {
                    // A stored string that no longer parses as an object is treated like a miss.
                    this.errorListener.onErrorResponse(volleyError);
                }
            } else {
                this.errorListener.onErrorResponse(volleyError);
            }
        }
    }
    
    private static class CachableResponseListener implements Response.Listener<JSONObject> {
        private Response.Listener listener;
        private String mCacheKey;
        private int mCacheIndex;
        
        public CachableResponseListener(Response.Listener listener, String cacheKey, int cacheIndex) {
            this.listener = listener;
            this.mCacheKey = cacheKey;
            this.mCacheIndex = cacheIndex;
        }
        
        @Override
        public void onResponse(JSONObject jsonObject) {
            // Caching happens before delivery. Only responses Volley has already parsed as JSON
            // objects get stored.
            WeiPingTaiApplication.getInstance().setCacheEntry(this.mCacheKey, this.mCacheIndex, jsonObject.toString());
            this.listener.onResponse(jsonObject);
        }
    }
}
