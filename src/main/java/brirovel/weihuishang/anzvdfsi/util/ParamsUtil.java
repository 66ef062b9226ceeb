/*
 * Helpers for building form-encoded request bodies. convertMap2HttpRequestParams turns a key/value
 * map into URL-encoded bytes, and PostParams fills such a map with the server's form field names.
 * A caller sets fields on PostParams, passes the resulting map to the converter, and sends the
 * returned bytes as the POST or PUT body.
 */
package brirovel.weihuishang.anzvdfsi.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ParamsUtil {
    /**
     * Returns the raw POST or PUT body to be sent.
     *
     * @return the url-encoded body bytes.
     */
    public static final byte[] convertMap2HttpRequestParams(Map<String, String> params, String paramsEncoding) {
        // Example with UTF-8: {"name": "a b", "tel": null} becomes "name=a+b&tel=&". The pair
        // order follows the map's iteration order, which a HashMap does not fix. An empty map
        // gives zero bytes.
        try {
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            StringBuffer encodedParams = new StringBuffer();
            
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                // Keys are encoded too, so a key containing '&' or '=' cannot split a pair. A null
                // key makes URLEncoder throw a NullPointerException.
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                // A null value still writes "key=", so the field is sent with an empty value, not
                // left out.
                if (entry.getValue() != null) {
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                }
                // Every pair, including the last, ends with '&', so a non-empty body always has a
                // trailing '&'.
                encodedParams.append('&');
            }
            // The same encoding is used for the bytes, so any charset name URLEncoder rejects is
            // also wrapped in the RuntimeException below.
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, e);
        }
    }

    /**
     * Builds a form-field map one setter at a time. Each setter stores the value under the
     * server's field name and returns the same live map, not a copy.
     */
    public static final class PostParams {
        /**
         * Backed by a HashMap, so setting a field again overwrites the earlier value, and null
         * values are allowed.
         */
        private Map<String, String> mParams;

        public PostParams() {
            this.mParams = new HashMap<>();
        }

        /**
         * Returns the live map, so later setter calls also change a map handed out earlier.
         */
        public Map<String, String> params() {
            return this.mParams;
        }

        public Map<String, String> setId(String val) {
            this.mParams.put("id", val);
            return this.mParams;
        }

        public Map<String, String> setRemark(String val) {
            this.mParams.put("remark", val);
            return this.mParams;
        }

        /**
         * The field name is "productid", not the setter's camel case.
         */
        public Map<String, String> setProductId(String val) {
            this.mParams.put("productid", val);
            return this.mParams;
        }

        /**
         * Posted as "counts".
         */
        public Map<String, String> setProductCounts(String val) {
            this.mParams.put("counts", val);
            return this.mParams;
        }

        public Map<String, String> setIsBee(String val) {
            this.mParams.put("is_bee", val);
            return this.mParams;
        }

        public Map<String, String> setUsername(String val) {
            this.mParams.put("username", val);
            return this.mParams;
        }

        public Map<String, String> setPrice(String val) {
            this.mParams.put("price", val);
            return this.mParams;
        }

        public Map<String, String> setTypeId(String val) {
            this.mParams.put("typeid", val);
            return this.mParams;
        }

        public Map<String, String> setSord(String val) {
            this.mParams.put("sord", val);
            return this.mParams;
        }

        /**
         * Posted as "vercode", not "verify".
         */
        public Map<String, String> setVerify(String val) {
            this.mParams.put("vercode", val);
            return this.mParams;
        }

        public Map<String, String> setTel(String val) {
            this.mParams.put("tel", val);
            return this.mParams;
        }

        public Map<String, String> setName(String val) {
            this.mParams.put("name", val);
            return this.mParams;
        }

        public Map<String, String> setPassword(String val) {
            this.mParams.put("password", val);
            return this.mParams;
        }

        public Map<String, String> setThumbsUrl(String val) {
            this.mParams.put("thumbs_url", val);
            return this.mParams;
        }

        public Map<String, String> setProvince(String val) {
            this.mParams.put("province", val);
            return this.mParams;
        }

        public Map<String, String> setCity(String val) {
            this.mParams.put("city", val);
            return this.mParams;
        }

        public Map<String, String> setCountry(String val) {
            this.mParams.put("country", val);
            return this.mParams;
        }

        public Map<String, String> setAddr(String val) {
            this.mParams.put("addr", val);
            return this.mParams;
        }

        public Map<String, String> setIntro(String val) {
            this.mParams.put("intro", val);
            return this.mParams;
        }

        public Map<String, String> setDesc(String val) {
            this.mParams.put("desc", val);
            return this.mParams;
        }

        public Map<String, String> setLocation(String val) {
            this.mParams.put("location", val);
            return this.mParams;
        }
    }
}
