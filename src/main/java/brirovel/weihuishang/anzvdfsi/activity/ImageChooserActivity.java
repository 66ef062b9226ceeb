/*
 * Lets the user pick an image through the system chooser and stores it with a scaled JPEG copy in
 * the cache directory. It then posts the picked image's bytes to the server and returns both local
 * paths plus the server's URL to the caller. Control runs from onCreate to the chooser, then
 * through onActivityResult and upload to the Volley callbacks. Every failure shows a tip and
 * finishes with the cancelled result set in onCreate. mImageBytes is filled in onActivityResult
 * and read by UploadRequest.getBody when the request is sent.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weihuishang.brirovel.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;

import org.json.JSONObject;

/**
 * 选择一张图片, 生成缩略图并上传到服务器
 */
public class ImageChooserActivity extends WeiPingTaiActivity {

    public static final String TAG = ImageChooserActivity.class.getSimpleName();

    /**
     * 本地图片路径, CharSequence[]: [0] 原图, [1] 缩略图
     */
    public static final String BUNDLE_KEY_THUMBNAILS = "BUNDLE_KEY_THUMBNAILS";

    /**
     * 服务器返回的图片地址
     */
    public static final String BUNDLE_KEY_THUMBNAIL_SERVER_TMP_URL = "BUNDLE_KEY_THUMBNAIL_SERVER_TMP_URL";

    private static final int REQUEST_KEY_PICK_IMAGE = 1;

    /**
     * 缩略图的最大边长
     */
    private static final int THUMBNAIL_SIZE = 200;

    /**
     * Set before upload queues the request; becomes the HTTP body.
     */
    private byte[] mImageBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle("选择图片");

        // 调用者不检查 resultCode 就读取 data 的 extras (PublishActivity), 取消时也给一个 Intent
        setResult(RESULT_CANCELED, new Intent());

        // Only the first creation launches the chooser. After a recreation, the pending result
        // still arrives in onActivityResult, and launching here again would open a second chooser.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            try {
                startActivityForResult(intent, REQUEST_KEY_PICK_IMAGE);
            } catch (ActivityNotFoundException e) {
                showTips("没有可以选择图片的程序");
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_KEY_PICK_IMAGE) {
            return;
        }
        // If the user leaves the chooser without a URI, the activity finishes quietly, without the
        // failure tip.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }

        String name = "upload_" + System.currentTimeMillis();
        File image = new File(getCacheDir(), name);
        File thumbnail = new File(getCacheDir(), name + "_thumb.jpg");
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            if (in == null) {
                throw new FileNotFoundException(data.getData().toString());
            }
            // The whole content is read into memory because the same bytes are written to the
            // cache file and later sent as the upload body.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            mImageBytes = out.toByteArray();
            write(image, mImageBytes);
            // thumbnail() decodes from the file path, so the original must be written first.
            write(thumbnail, thumbnail(image));
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            failed();
            return;
        }

        upload(image, thumbnail);
    }

    /**
     * 缩小后的 JPEG 图片
     */
    private byte[] thumbnail(File image) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);

        options.inSampleSize = 1;
        // Doubles the sample size while one more halving still leaves the longer side at or above
        // THUMBNAIL_SIZE. For example, with 1000x800, 1000/2=500 and 1000/4=250 pass but
        // 1000/8=125 fails, so inSampleSize is 4 and the result is about 250x200. Images under 400
        // px keep 1. If the bounds decode fails, outWidth is -1 and the loop stays at 1.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), options);
        if (bitmap == null) {
            throw new IOException("无法读取图片: " + image);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // Only the encoded bytes are kept, so the pixel memory is freed right after compressing.
        bitmap.recycle();
        return out.toByteArray();
    }

    private void write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private void upload(final File image, final File thumbnail) {
        showProgressDialog("图片上传中，请等待…");

        // Host and token come from the app's manifest meta-data. The JSON body is null because
        // UploadRequest supplies its own body.
        UploadRequest request = new UploadRequest(Request.Method.POST,
                String.format("%s/index.php?g=Wap&m=Platform&a=upload&token=%s&is_bee=1",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN")),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        hideProgressDialog();

                        // Success needs status 1 and a non-empty url. A missing status reads as 0
                        // through optInt and counts as failure.
                        if (jsonObject.optInt("status") != 1 || jsonObject.optString("url", "").isEmpty()) {
                            failed();
                            return;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putCharSequenceArray(BUNDLE_KEY_THUMBNAILS,
                                new CharSequence[]{image.getPath(), thumbnail.getPath()});
                        bundle.putString(BUNDLE_KEY_THUMBNAIL_SERVER_TMP_URL, jsonObject.optString("url"));

                        // The extras go onto the activity's own launch Intent. That Intent is
                        // returned as the result, replacing the empty cancel Intent from onCreate.
                        getIntent().putExtras(bundle);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.toString());

                hideProgressDialog();
                failed();
            }
        }
        );

        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Leaves the RESULT_CANCELED result from onCreate in place, so the caller gets the empty
     * Intent.
     */
    private void failed() {
        showTips("图片上传失败，请重新上传");
        finish();
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_image_chooser;
    }

    @Override
    protected int menusKeys() {
        return MENU_ID_CLOSE.getKey();
    }

    /**
     * Non-static so getBody can read the activity's mImageBytes. It replaces the superclass's JSON
     * body with the raw image bytes.
     */
    private class UploadRequest extends JsonObjectRequest {

        public UploadRequest(int method, String url, String jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public byte[] getBody() {
            return mImageBytes;
        }

        @Override
        public String getBodyContentType() {
            // The content type is fixed at image/jpeg. The body is the picked file's original
            // bytes, not the re-encoded thumbnail.
            return "image/jpeg";
        }
    }
}
