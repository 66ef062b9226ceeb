/*
 * Base class for the IndexActivity tab fragments. It gives them an inflated content view with
 * typed view lookup, and it forwards dialogs, menus and tab switching to the host activity.
 * Whenever a fragment becomes visible, by resuming unhidden or being shown after a hide, it writes
 * its title into the activity's title view and sets its menus. The activity's show and hide
 * switching therefore decides which fragment owns the title bar. Tab calls cast the host to
 * IndexActivity and assume it hosts the fragment.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weihuishang.brirovel.R;

import brirovel.weihuishang.anzvdfsi.activity.IndexActivity;
import brirovel.weihuishang.anzvdfsi.activity.LoginActivity;
import brirovel.weihuishang.anzvdfsi.activity.WeiPingTaiActivity;

import org.json.JSONObject;

/**
 * IndexActivity 中各个标签页的基类
 */
public class BaseFragment extends Fragment {
    public static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Null until setContentView runs; getViewById needs it set first.
     */
    protected View mContentView;

    private String mFragmentTitle;

    protected void setContentView(int layoutResID) {
        // Inflated with no parent, so the root gets no layout params from a container.
        mContentView = getActivity().getLayoutInflater().inflate(layoutResID, null, false);
    }

    protected <VT extends View> VT getViewById(@IdRes int id) {
        // The cast is unchecked; a mismatched type only fails where the caller uses the result.
        return (VT) mContentView.findViewById(id);
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume covers the first show and coming back from another activity; hidden fragments
        // must leave the shared title bar alone.
        if (!isHidden()) {
            showTitleAndMenus();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // IndexActivity switches tabs with show and hide, which reach the fragment through this
        // callback rather than onResume.
        if (!hidden) {
            showTitleAndMenus();
        }
    }

    // 当前显示的标签页决定标题和菜单
    private void showTitleAndMenus() {
        ((TextView) getActivity().findViewById(R.id.activity_title)).setText(getFragmentTitle());
        setMenus(menusKeys());
    }

    protected String getFragmentTitle() {
        return mFragmentTitle;
    }

    protected void setFragmentTitle(String title) {
        // Writes the shared title view at once, whether or not this fragment is visible.
        mFragmentTitle = title;
        ((TextView) getActivity().findViewById(R.id.activity_title)).setText(getFragmentTitle());
    }

    public int menusKeys() {
        // Subclasses override this to ask for menus; the default asks for none.
        return WeiPingTaiActivity.MENU_ID_NONE;
    }

    public void onMenuClick(View v, WeiPingTaiActivity.MenuKey menuKey) {
        // Only the user-centre menu is handled here; it opens LoginActivity with request code 2
        // from this fragment.
        if (menuKey.getKey() == WeiPingTaiActivity.MENU_ID_UCENTER.getKey()) {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(i, 2);
        }
    }

    public void setMenus(int menusKeys) {
        getWeiPingTaiActivity().setMenus(menusKeys);
    }

    public View getMenu(WeiPingTaiActivity.MenuKey menuKey) {
        return getWeiPingTaiActivity().getMenu(menuKey);
    }

    public void showProgressDialog() {
        // getActivity is null while the fragment is detached, and then the dialog calls do
        // nothing.
        if (getActivity() != null) {
            getWeiPingTaiActivity().showProgressDialog();
        }
    }

    public void showProgressDialog(String message) {
        if (getActivity() != null) {
            getWeiPingTaiActivity().showProgressDialog(message);
        }
    }

    public void hideProgressDialog() {
        if (getActivity() != null) {
            getWeiPingTaiActivity().hideProgressDialog();
        }
    }

    protected void showTips(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void gotoProductDetail(JSONObject obj) {
        getWeiPingTaiActivity().gotoProductDetail(obj);
    }

    /**
     * Valid only while the host is an IndexActivity; the three tab methods all rely on it.
     */
    public void switchTabChoosed(int index) {
        ((IndexActivity) getActivity()).switchTabChoosed(index);
    }

    public void switchContent(String tag) {
        ((IndexActivity) getActivity()).switchContent(tag);
    }

    public void switchContent(String tag, Bundle args, boolean renew) {
        ((IndexActivity) getActivity()).switchContent(tag, args, renew);
    }

    private WeiPingTaiActivity getWeiPingTaiActivity() {
        return (WeiPingTaiActivity) getActivity();
    }
}
