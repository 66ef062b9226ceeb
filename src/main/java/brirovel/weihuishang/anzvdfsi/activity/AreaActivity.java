/*
 * Lets the user walk down an area hierarchy one level at a time and returns the chosen path. fetch
 * asks the platform API for the children of a parent id, starting at 0, and the Volley callbacks
 * pass the answer to AreaHandler as a message. The handler refills the list on success, or pops
 * the last choice on failure. onItemClick pushes each tapped row onto mAreaStack, then either
 * fetches that row's children or, when it has none, calls doConfirm. doConfirm turns the stack
 * into the two result extras and finishes with RESULT_OK.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weihuishang.brirovel.R;

import java.util.ArrayList;
import java.util.Stack;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.util.CachableJsonArrayRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 区域选择: 省 > 市 > 区
 */
public class AreaActivity extends WeiPingTaiActivity implements AdapterView.OnItemClickListener {

    public static final String TAG = AreaActivity.class.getSimpleName();

    /**
     * 已选择的区域, CharSequence[], 每项为 {"id": 1, "name": "..."}, 上级在前
     */
    public static final String BUNDLE_KEY_SELECTED_AREA_STACK = "BUNDLE_KEY_SELECTED_AREA_STACK";

    /**
     * 已选择的区域名称, 以空格分隔
     */
    public static final String BUNDLE_KEY_SELECTED_AREA_STRING = "BUNDLE_KEY_SELECTED_AREA_STRING";

    /**
     * Success and failure both use this what value; arg1 tells them apart, 1 for a JSONArray in
     * obj and -1 for an error message.
     */
    private static final int MSG_AREA_FINISHED = 1;

    private ListView area_items;

    private AreaAdapter mAreaAdapter;

    private AreaHandler mHandler;

    /**
     * 已选择的区域, 栈底为省
     */
    private Stack<JSONObject> mAreaStack = new Stack<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle("选择区域");

        // The handler must exist before the first fetch, since both Volley callbacks post through
        // mHandler.
        mHandler = new AreaHandler();
        mAreaAdapter = new AreaAdapter(this, new ArrayList<JSONObject>(16));

        area_items = getViewById(R.id.area_items);
        area_items.setAdapter(mAreaAdapter);
        area_items.setOnItemClickListener(this);

        // Parent id 0 asks for the top level, the provinces.
        fetch(0);
    }

    /**
     * Host and token come from the application's meta-data. The progress dialog shown here is
     * hidden in handleMessage, whatever the outcome.
     */
    public void fetch(int pid) {
        showProgressDialog();

        JsonArrayRequest request = new CachableJsonArrayRequest(
                String.format("%s/index.php?g=Wap&m=Platform&a=area&token=%s&is_bee=1&pid=%d",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN"),
                        pid),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_AREA_FINISHED;
                        msg.obj = jsonArray;
                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_AREA_FINISHED;
                        msg.obj = volleyError.getMessage();
                        msg.arg1 = -1;
                        mHandler.sendMessage(msg);
                    }
                });

        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);

        try {
            // The row is pushed before its children are fetched, so a failed fetch can pop it. A
            // row with no children is pushed too, so doConfirm includes it.
            mAreaStack.push(jsonObject);
            // A missing or non-numeric sub_count or id throws here; the exception is only logged,
            // after the push.
            if (jsonObject.getInt("sub_count") > 0) {
                fetch(jsonObject.getInt("id"));
            } else {
                doConfirm(view);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 以当前选择的区域结束, 未选择任何区域即为全部区域
     *
     * @param view
     */
    public void doConfirm(View view) {
        // Stack.get(0) is the bottom, so the arrays run from province down. For a stack of 广东省,
        // 深圳市 and 南山区 the string extra is "广东省 深圳市 南山区". An empty stack gives zero-length arrays
        // and an empty string.
        CharSequence[] areas = new CharSequence[mAreaStack.size()];
        String[] names = new String[mAreaStack.size()];
        try {
            for (int i = 0; i < areas.length; i++) {
                JSONObject area = mAreaStack.get(i);
                names[i] = area.getString("name");
                areas[i] = new JSONObject()
                        .put("id", area.getInt("id"))
                        .put("name", names[i])
                        .toString();
            }
        } catch (JSONException e) {
            // Without a result the activity stays open and the caller receives nothing.
            Log.e(TAG, e.getMessage());
            showTips("区域选择出错");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putCharSequenceArray(BUNDLE_KEY_SELECTED_AREA_STACK, areas);
        bundle.putString(BUNDLE_KEY_SELECTED_AREA_STRING, StringUtils.join(names, " "));

        // The extras go onto the intent that started this activity, which is then handed back as
        // the result data.
        getIntent().putExtras(bundle);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_area;
    }

    @Override
    protected int menusKeys() {
        return MENU_ID_CLOSE.getKey();
    }

    /*
     * Inner classes
     */
    private class AreaHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AREA_FINISHED) {
                // Each success replaces the whole list with the new level; earlier levels are not
                // kept.
                if (msg.arg1 == 1) {
                    JSONArray jas = (JSONArray) msg.obj;
                    ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
                    for (int i = 0, j = jas.length(); i < j; i++) {
                        try {
                            arr.add((JSONObject) jas.get(i));
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    mAreaAdapter.clear();
                    mAreaAdapter.addAll(arr);
                    mAreaAdapter.notifyDataSetChanged();
                } else {
                    // 下级区域没有取到, 撤销刚才的选择
                    if (!mAreaStack.isEmpty()) {
                        // The guard covers the first fetch, which fails with nothing pushed yet.
                        mAreaStack.pop();
                    }
                    Toast.makeText(getApplicationContext(),
                            "获取数据失败: " + msg.obj, Toast.LENGTH_SHORT).show();
                }
            }

            // Runs for success and failure alike, so the dialog from fetch is always closed.
            hideProgressDialog();
            super.handleMessage(msg);
        }
    }

    private static class AreaAdapter extends ArrayAdapter<JSONObject> {

        public AreaAdapter(Context context, ArrayList<JSONObject> jsonArray) {
            super(context, android.R.layout.simple_list_item_1, jsonArray);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // optString gives an empty label when a row has no name.
            view.setText(getItem(position).optString("name"));
            return view;
        }
    }
}
