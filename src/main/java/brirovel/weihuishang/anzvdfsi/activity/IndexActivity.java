/*
 * Hosts the five tab fragments and switches between them by showing and hiding, so a fragment
 * keeps its state once it has been created. TAB_IDS and TAB_FRAGMENT_TAGS are matched by index.
 * switchContent looks a fragment up by its tag and creates it from the tag on first use.
 * mCurrentFragment tracks the visible fragment and receives the menu clicks.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.weihuishang.brirovel.R;

import brirovel.weihuishang.anzvdfsi.fragment.BaseFragment;
import brirovel.weihuishang.anzvdfsi.fragment.Home1Fra;
import brirovel.weihuishang.anzvdfsi.fragment.Home2Fra;
import brirovel.weihuishang.anzvdfsi.fragment.Home3Fra;
import brirovel.weihuishang.anzvdfsi.fragment.Home4Fra;
import brirovel.weihuishang.anzvdfsi.fragment.Home5Fra;

/**
 * 首页：五个标签页（首页、分类、店铺、我的店铺、更多）
 */
public class IndexActivity extends WeiPingTaiActivity implements View.OnClickListener {

    /**
     * Index i here pairs with TAB_FRAGMENT_TAGS[i]; both arrays must stay the same length and
     * order.
     */
    private static final int[] TAB_IDS = {R.id.index_tab_1, R.id.index_tab_2, R.id.index_tab_3, R.id.index_tab_4, R.id.index_tab_5};

    private static final String[] TAB_FRAGMENT_TAGS = {Home1Fra.FRAGMENT_TAG, Home2Fra.FRAGMENT_TAG, Home3Fra.FRAGMENT_TAG, Home4Fra.FRAGMENT_TAG, Home5Fra.FRAGMENT_TAG};

    private BaseFragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (int id : TAB_IDS) {
            getViewById(id).setOnClickListener(this);
        }
        // 重建时 FragmentManager 已恢复之前显示的标签页，先记下它，下面切回首页时隐藏
        if (savedInstanceState != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null && !fragment.isHidden()) {
                    // If more than one fragment is visible, the last one in the loop wins.
                    mCurrentFragment = (BaseFragment) fragment;
                }
            }
        }
        // Tab 0 is always selected at start, even after a restore; switchContent hides the
        // fragment noted above.
        switchTabChoosed(0);
        switchContent(TAB_FRAGMENT_TAGS[0]);
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_index;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                switchTabChoosed(i);
                switchContent(TAB_FRAGMENT_TAGS[i]);
            }
        }
    }

    @Override
    protected void onMenuClick(View v, MenuKey menuKey) {
        // Menu clicks reach only the visible fragment; with none shown they are dropped.
        if (mCurrentFragment != null) {
            mCurrentFragment.onMenuClick(v, menuKey);
        }
    }

    public void switchTabChoosed(int index) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            getViewById(TAB_IDS[i]).setSelected(i == index);
        }
    }

    public void switchContent(String tag) {
        switchContent(tag, null, false);
    }

    /**
     * 显示 tag 对应的 fragment，第一次显示时创建；renew 为 true 时用 args 新建一个替换之前的
     */
    public void switchContent(String tag, Bundle args, boolean renew) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(tag);
        if (fragment != null && renew) {
            ft.remove(fragment);
            if (fragment == mCurrentFragment) {
                mCurrentFragment = null;
            }
            fragment = null;
        }
        if (fragment == null) {
            // The tag must be a class's simple name in BaseFragment's package; the tag "Home1Fra",
            // for example, would need the class brirovel.weihuishang.anzvdfsi.fragment.Home1Fra.
            // args become the new fragment's arguments.
            fragment = (BaseFragment) Fragment.instantiate(this, BaseFragment.class.getPackage().getName() + "." + tag, args);
            ft.add(R.id.index_content, fragment, tag);
        } else {
            ft.show(fragment);
        }
        // Selecting the tab that is already shown only shows it again; nothing is hidden.
        if (mCurrentFragment != null && mCurrentFragment != fragment) {
            ft.hide(mCurrentFragment);
        }
        // commit runs later on the main thread, but mCurrentFragment is updated right away, so
        // later calls already treat the new fragment as current.
        ft.commit();
        mCurrentFragment = fragment;
    }
}
