package jp.co.obranix.consumer.ifilter.browser;

import android.webkit.WebView;

import java.util.ArrayList;

/**
 * The browser's open tabs, in order, and which one is current.
 */
class TabControl {
    /** At most this many tabs; a further window gets the "too many windows" dialog. */
    static final int MAX_TABS = 8;

    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private Tab mCurrentTab;

    Tab getCurrentTab() {
        return mCurrentTab;
    }

    void setCurrentTab(Tab tab) {
        mCurrentTab = tab;
    }

    int getTabCount() {
        return mTabs.size();
    }

    Tab getTab(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    int getTabIndex(Tab tab) {
        return mTabs.indexOf(tab);
    }

    Tab getTabFromView(WebView view) {
        for (Tab tab : mTabs) {
            if (tab.getWebView() == view) {
                return tab;
            }
        }
        return null;
    }

    boolean canCreateNewTab() {
        return mTabs.size() < MAX_TABS;
    }

    void addTab(Tab tab) {
        mTabs.add(tab);
    }

    void removeTab(Tab tab) {
        mTabs.remove(tab);
        if (mCurrentTab == tab) {
            mCurrentTab = null;
        }
    }
}
