/*
 * Binds shop JSON objects to rows of a fixed shop layout. Each row shows the shop's image, name,
 * intro and star rating, plus a distance text built from the shop's location and a location string
 * read from shared preferences. Below each shop, up to three of its products fill fixed slots
 * whose view ids come from a table. One replaceable click listener serves the navigate, call,
 * go-to-shop and product buy views, which carry different tags: the shop object, the shop object,
 * the shop's integer id and the product object.
 */
package brirovel.weihuishang.anzvdfsi.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weihuishang.brirovel.R;

import java.util.ArrayList;

import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;
import brirovel.weihuishang.anzvdfsi.util.WeiPingTaiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商铺列表
 */
public class ShopListAdapter extends ArrayAdapter<JSONObject> {
    public final static String TAG = ShopListAdapter.class.getSimpleName();
    private View.OnClickListener mOnClickListener;
    private ImageLoader imageLoader;
    /**
     * One row per product slot, with columns for the image, name, price, buy button and the
     * wrapper whose visibility shows or hides the slot. The loop in getView covers as many slots
     * as this table has rows.
     */
    private int[][] product_item_ids = new int[][]{
            { R.id.product_1_img, R.id.product_1_name,  R.id.product_1_price, R.id.product_1_buy, R.id.product_1_wrapper },
            { R.id.product_2_img, R.id.product_2_name,  R.id.product_2_price, R.id.product_2_buy, R.id.product_2_wrapper },
            { R.id.product_3_img, R.id.product_3_name,  R.id.product_3_price, R.id.product_3_buy, R.id.product_3_wrapper }
    };

    public ShopListAdapter(Context c, ArrayList<JSONObject> jsonArray, View.OnClickListener onClickListener) {
        // The base adapter gets the same layout that getView inflates itself.
        super(c,  R.layout.index_3_shop_item, jsonArray);
        this.imageLoader = ImageLoader.getInstance();
        this.mOnClickListener = onClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject obj = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate( R.layout.index_3_shop_item, parent, false);
            holder.shop_list_shop_divider = convertView.findViewById(R.id.shop_list_shop_divider);
            holder.shop_list_item_image = convertView.findViewById(R.id.shop_list_item_image);
            holder.shop_list_items_name = convertView.findViewById(R.id.shop_list_items_name);
            holder.shop_list_items_addr = convertView.findViewById(R.id.shop_list_items_addr);
            holder.shop_list_items_rating = convertView.findViewById(R.id.shop_list_items_rating);
            holder.shop_list_items_distance = convertView.findViewById(R.id.shop_list_items_distance);
            holder.shop_list_products = convertView.findViewById(R.id.shop_list_products);
            holder.shop_list_do_nav = convertView.findViewById(R.id.shop_list_do_nav);
            holder.shop_list_do_call = convertView.findViewById(R.id.shop_list_do_call);
            holder.shop_list_do_gotoshop = convertView.findViewById(R.id.shop_list_do_gotoshop);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // The outer try covers the shop keys; a missing one skips the remaining shop steps and
            // the product slots.
            imageLoader.displayImage(obj.getString("thumbs_url"), holder.shop_list_item_image);
            holder.shop_list_items_name.setText(obj.getString("name"));
            holder.shop_list_items_addr.setText(obj.getString("intro"));
            // star is read as an integer, so the bar shows whole stars only.
            holder.shop_list_items_rating.setRating(obj.getInt("star"));
            holder.shop_list_do_nav.setTag(obj);
            holder.shop_list_do_call.setTag(obj);
            // The go-to-shop view carries only the id, while nav and call carry the whole shop
            // object.
            holder.shop_list_do_gotoshop.setTag(obj.getInt("id"));
            // Passes null as the default when no location is stored; both strings go to shopDis as
            // they are.
            String myLocation = SharedPrefUtil.get(this.getContext(), "PREFS_KEY_LOCATION", null);
            String shopDisStr = WeiPingTaiUtil.shopDis(obj.getString("location"), myLocation);
            holder.shop_list_items_distance.setText(shopDisStr);
            holder.shop_list_do_nav.setOnClickListener(this.mOnClickListener);
            holder.shop_list_do_call.setOnClickListener(this.mOnClickListener);
            holder.shop_list_do_gotoshop.setOnClickListener(this.mOnClickListener);
            // The inner try keeps product errors apart, so the shop fields set above stay bound
            // when a product key is missing.
            try {
                if(obj.has("product_list") && obj.getJSONArray("product_list").length() > 0){
                    holder.shop_list_shop_divider.setVisibility(View.VISIBLE);
                    JSONArray products = obj.getJSONArray("product_list");
                    // j is the slot count (three rows in the table) and k is the number of
                    // products.
                    final int j = product_item_ids.length;
                    final int k = products.length();
                    for (int i = 0; i < j; i++) {
                        // Slot i is filled only if product i exists. With two products, slots 0
                        // and 1 are shown and slot 2 is hidden; with five products, only the first
                        // three appear.
                        if (i <= k - 1) {
                            JSONObject product = products.getJSONObject(i);
                            imageLoader.displayImage(product.getString("thumbs_url"), (ImageView) convertView.findViewById(product_item_ids[i][0]));
                            ((TextView) convertView.findViewById(product_item_ids[i][1])).setText(product.getString("name"));
                            ((TextView) convertView.findViewById(product_item_ids[i][2])).setText(product.getString("price"));
                            convertView.findViewById(product_item_ids[i][3]).setOnClickListener(this.mOnClickListener);
                            convertView.findViewById(product_item_ids[i][3]).setTag(product);
                            convertView.findViewById(product_item_ids[i][4]).setVisibility(View.VISIBLE);
                        } else {
                            // Hiding unused slots on every bind clears products left over from a
                            // recycled row of another shop.
                            convertView.findViewById(product_item_ids[i][4]).setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    holder.shop_list_shop_divider.setVisibility(View.INVISIBLE);
                    // With no products, the divider and every slot are hidden.
                    for (int[] ids : product_item_ids) {
                        convertView.findViewById(ids[4]).setVisibility(View.INVISIBLE);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return convertView;
    }

    /**
     * Replaces the listener for later binds; rows already bound keep the old one until getView
     * runs for them again.
     */
    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        this.mOnClickListener = onClickListener;
    }

    private final class ViewHolder {
        View shop_list_shop_divider;
        ImageView shop_list_item_image;
        TextView  shop_list_items_name;
        TextView  shop_list_items_addr;
        RatingBar shop_list_items_rating;
        TextView  shop_list_items_distance;
        LinearLayout shop_list_products;
        RelativeLayout shop_list_do_nav, shop_list_do_call, shop_list_do_gotoshop;

    }

}
