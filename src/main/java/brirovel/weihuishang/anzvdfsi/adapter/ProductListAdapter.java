/*
 * Binds product JSON objects to rows of a layout chosen by the caller, and reuses row views
 * through a holder kept in the view tag. Each row shows the product's name, its price, a thumbnail
 * and an optional promotion banner picked from a bit field. The buy, edit and delete buttons all
 * carry the product object as their tag and share one listener given at construction, so that
 * listener tells them apart by view.
 */
package brirovel.weihuishang.anzvdfsi.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weihuishang.brirovel.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表
 */
public class ProductListAdapter extends ArrayAdapter<JSONObject> {
    public final static String TAG = ProductListAdapter.class.getSimpleName();
    private ImageLoader imageLoader;
    /**
     * Layout inflated for new rows; it may lack the edit and delete buttons, which getView allows
     * for.
     */
    private int mResId = 0;
    private View.OnClickListener mOnClickListener;

    public ProductListAdapter(Context c, int resId, ArrayList<JSONObject> jsonArray, View.OnClickListener onClickListener) {
        super(c, resId, jsonArray);
        this.mResId = resId;
        this.imageLoader = ImageLoader.getInstance();
        this.mOnClickListener = onClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject obj = getItem(position);
        ViewHolder holder;
        // A recycled row already holds its holder in the tag, so the view lookups run only when a
        // row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(this.mResId, parent, false);
            holder.product_name = convertView.findViewById(R.id.product_name);
            holder.product_price = convertView.findViewById(R.id.product_price);
            holder.product_img = convertView.findViewById(R.id.product_img);
            holder.product_img_banner = convertView.findViewById(R.id.product_img_banner);
            holder.product_buy = convertView.findViewById(R.id.product_buy);
            holder.product_edit = convertView.findViewById(R.id.product_edit);
            holder.product_del = convertView.findViewById(R.id.product_del);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Banner visibility is set on every bind because a recycled row may still show the
            // previous product's banner.
            Integer resId = getProductImageBannerResId(obj);
            if(resId == null){
                holder.product_img_banner.setVisibility(View.INVISIBLE);
            } else{
                holder.product_img_banner.setImageResource(resId);
                holder.product_img_banner.setVisibility(View.VISIBLE);
            }
            holder.product_name.setText(obj.getString("name"));
            holder.product_price.setText(obj.getString("price"));
            holder.product_buy.setTag(obj);
            holder.product_buy.setOnClickListener(this.mOnClickListener);
            // Edit and delete are optional, and findViewById gave null when the layout lacks them.
            if (holder.product_edit != null) {
                holder.product_edit.setTag(obj);
                holder.product_edit.setOnClickListener(this.mOnClickListener);
            }
            if (holder.product_del != null) {
                holder.product_del.setTag(obj);
                holder.product_del.setOnClickListener(this.mOnClickListener);
            }
            imageLoader.displayImage(obj.getString("thumbs_url"), holder.product_img);
            final View product_buy = holder.product_buy;
            // Tapping the image forwards to the buy button, so the shared listener receives the
            // buy view and its product tag.
            holder.product_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    product_buy.callOnClick();
                }
            });
        } catch (JSONException e) {
            // A missing name, price or thumbs_url key stops binding at that step, and the row is
            // still returned.
            Log.e(TAG, e.getMessage());
        }
        return convertView;
    }

    /**
     * Returns the banner for the first set bit, checked in the order 1, 2, 4, 8, or null if there
     * is no promotion key or none of those bits is set. For example, promotion 6 fails the test
     * for 1 and matches 2, giving the discount banner; promotion 16 gives null.
     */
    protected Integer getProductImageBannerResId(JSONObject obj) throws JSONException
    {
        if(obj.has("promotion")) {
            int promotion = obj.getInt("promotion");
            if ((promotion & 1) != 0) {
                return R.mipmap.ic_product_recommend_banner;
            } else if ((promotion & 2) != 0) {
                return R.mipmap.ic_product_discount_banner;
            } else if ((promotion & 4) != 0) {
                return R.mipmap.ic_product_hot_banner;
            } else if ((promotion & 8) != 0) {
                return R.mipmap.ic_product_new_banner;
            }
        }
        return null;
    }

    private final class ViewHolder {
        TextView product_name;
        TextView product_price;
        ImageView product_img;
        ImageView product_img_banner;
        Button product_buy;
        Button product_edit;
        Button product_del;
    }
}
