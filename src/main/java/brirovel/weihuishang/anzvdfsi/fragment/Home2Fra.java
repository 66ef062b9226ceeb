/*
 * Shows a drill-down list of categories from a remote host. Leaf categories open a product list;
 * others load their children in place. fetch builds a URL from application metadata and a parent
 * id, then queues a cached Volley request. Both the success and error listeners post a
 * MSG_CAT_FINISHED message to CatHandler, which either refills the adapter or shows a toast, then
 * stops the refresh spinner and progress dialog. mPidStack records each level descended so the
 * close menu can step back. Pull-to-refresh clears it and reloads the root, pid 0.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weihuishang.brirovel.R;

import java.util.ArrayList;
import java.util.Stack;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.activity.WeiPingTaiActivity;
import brirovel.weihuishang.anzvdfsi.util.CachableJsonArrayRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home2Fra extends BaseFragment implements
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    public static String FRAGMENT_TAG = Home2Fra.class.getSimpleName();

    /**
     * Moves Volley results onto handleMessage. It is created in onAttach, so it must exist before
     * any fetch posts to it.
     */
    private CatHandler mHandler;
    private SwipeRefreshLayout mCatContainer;
    private ListView mCatItems;
    private CatAdapter mCatAdapter;

    // parent category levels, popped when navigating back
    private Stack<ParentCatHolder> mPidStack = new Stack<ParentCatHolder>();

    /*
     * Constants
     */
    private static final int MSG_CAT_FINISHED = 1;

    /**
     * One level to return to: id is the pid to refetch and name is the title that level showed.
     */
    private static final class ParentCatHolder {
        int id;
        String name;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Built in onAttach with an empty list, then attached to the ListView in onCreateView;
        // handleMessage replaces its contents on every successful fetch.
        mHandler = new CatHandler();
        mCatAdapter = new CatAdapter(getActivity(), new ArrayList<JSONObject>(
                16));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        setContentView(R.layout.index_2);

        /*
         * Bind views
         */
        mCatContainer = getViewById(R.id.cat_container);
        mCatItems = getViewById(R.id.cat_items);

        mCatItems.setOnItemClickListener(this);
        mCatContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mCatContainer.setOnRefreshListener(this);

        mCatItems.setAdapter(mCatAdapter);
        // Loads the root level; the view and handler are both ready at this point.
        fetch(0, 0);
        return mContentView;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh() {
        // Refresh always returns to the root, so once the response arrives menusKeys reports
        // MENU_ID_NONE.
        mPidStack.clear();
        setFragmentTitle("所有分类");
        fetch(0, 0);
    }

    public void fetch(int page, int pid) {
        showProgressDialog();

        // The host and token come from application metadata, and the pid is placed with %d; for
        // example, pid 7 ends the query with &pid=7.
        JsonArrayRequest request = new CachableJsonArrayRequest(
                String.format(
                        "%s/index.php?g=Wap&m=Platform&a=product_type_single&token=%s&pid=%d",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"), WeiPingTaiApplication
                                .getInstance().getMetaData(
                                        "WEIPINGTAI_APP_TOKEN"), pid),
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray jsonObject) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = Home2Fra.MSG_CAT_FINISHED;
                        msg.obj = jsonObject;
                        // arg1 tells the handler which case this is: 1 for a JSONArray in obj, -1
                        // for an error message string.
                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = Home2Fra.MSG_CAT_FINISHED;
                        // The message text may be null; string concatenation then makes the toast
                        // read the word null.
                        msg.obj = volleyError.getMessage();
                        msg.arg1 = -1;
                        mHandler.sendMessage(msg);
                    }
                });

        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(
                position);

        try {
            // A category with no subcategories opens the product list for its id; any other count
            // drills into it.
            if (jsonObject.getInt("sub_count") == 0) {
                final Bundle bundle = new Bundle();
                bundle.putInt("BUNDLE_KEY_CATID",
                        jsonObject.getInt("id"));

                switchContent(ProductListFragment.FRAGMENT_TAG, bundle, true);
            } else {
                ParentCatHolder pch = new ParentCatHolder();

                // Stores the clicked item's pid, which is the level now on screen, and the current
                // title. Example: at the root, tapping item id 7 with pid 0 pushes {0, "所有分类"} and
                // then fetches pid 7.
                pch.id = jsonObject.getInt("pid");
                pch.name = getFragmentTitle();

                setFragmentTitle(jsonObject.getString("name"));
                // The push comes before the fetch, so when the response arrives
                // setMenus(menusKeys()) sees a non-empty stack and shows the close menu.
                mPidStack.push(pch);

                fetch(0, jsonObject.getInt("id"));
            }
        } catch (JSONException e) {
            // Only logs. The title and stack may already have changed if the failing key was read
            // after setFragmentTitle.
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public int menusKeys() {
        // The close menu appears only when there is a level to go back to.
        return mPidStack.isEmpty() ? WeiPingTaiActivity.MENU_ID_NONE : WeiPingTaiActivity.MENU_ID_CLOSE.getKey();
    }

    @Override
    public void onMenuClick(View v, WeiPingTaiActivity.MenuKey menuKey) {
        super.onMenuClick(v, menuKey);
        if (menuKey.getKey() == WeiPingTaiActivity.MENU_ID_CLOSE.getKey()) {
            if (!mPidStack.isEmpty()) {
                ParentCatHolder pch = mPidStack.pop();
                // Pid 0 is the root, which always gets the fixed root title rather than the stored
                // one.
                if (pch.id == 0) {
                    setFragmentTitle("所有分类");
                } else {
                    setFragmentTitle(pch.name);
                }
                // Reloads the parent level; the menu is refreshed from the stack when this
                // response is handled.
                fetch(0, pch.id);
            }
        }
    }

    @Override
    protected String getFragmentTitle() {
        // A blank title falls back to the root title, so a holder pushed from the root stores
        // "所有分类" instead of an empty name.
        return StringUtils.isNotBlank(super.getFragmentTitle()) ? super
                .getFragmentTitle() : "所有分类";
    }

    /*
     * Inner classes
     */
    public class CatHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // If the fragment is detached, the message is dropped without touching views or the
            // progress dialog.
            if (getActivity() == null) {
                return;
            }
            if (msg.what == Home2Fra.MSG_CAT_FINISHED) {
                if (msg.arg1 == 1) {
                    setMenus(menusKeys());

                    JSONArray jas = (JSONArray) msg.obj;
                    ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
                    // An element whose get fails is logged and skipped, so the list can end up
                    // shorter than the array.
                    for (int i = 0, j = jas.length(); i < j; i++) {
                        try {
                            arr.add((JSONObject) jas.get(i));
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    // The list is replaced, not appended to, so the adapter always shows exactly
                    // one level.
                    mCatAdapter.clear();
                    mCatAdapter.addAll(arr);
                    mCatAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(),
                            "获取数据失败: " + msg.obj, Toast.LENGTH_SHORT).show();
                }
            }

            // Runs after both success and failure, ending the spinner and the dialog that fetch
            // started.
            mCatContainer.setRefreshing(Boolean.FALSE);
            hideProgressDialog();
            super.handleMessage(msg);
        }
    }

    private static class CatAdapter extends ArrayAdapter<JSONObject> {

        /**
         * One shared loader instance handles the thumbnails for every row.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public CatAdapter(Context context, ArrayList<JSONObject> jsonArray) {
            super(context, R.layout.index_2_cat_item, jsonArray);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject obj = getItem(position);
            ViewHolder viewHolder;
            // A new row view is inflated once and its child views are looked up once; recycled
            // views reuse them through the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.index_2_cat_item, parent, false);

                viewHolder.catName = convertView
                        .findViewById(R.id.cat_name);
                viewHolder.catDesc = convertView
                        .findViewById(R.id.cat_desc);
                viewHolder.catImg = convertView
                        .findViewById(R.id.cat_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A missing key stops binding at that field. The fields after it keep whatever a
            // recycled row showed for its previous item.
            try {
                viewHolder.catName.setText(obj.getString("name"));
                viewHolder.catDesc.setText(obj.getString("intro"));

                imageLoader.displayImage(obj.getString("thumbs_url"),
                        viewHolder.catImg);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Holds one row's name, description and thumbnail views so getView avoids repeated
         * findViewById calls.
         */
        private static class ViewHolder {
            TextView catName, catDesc;
            ImageView catImg;
        }
    }
}
