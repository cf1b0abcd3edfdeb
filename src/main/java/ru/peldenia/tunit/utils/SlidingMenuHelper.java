/*
 * Connects the navigation drawer's four entries to EventBus and lets other code open, lock or mark
 * the drawer. The constructor stores itself as the static instance and finds the menu and demo
 * views. It then gives each entry a listener that closes the drawer and posts
 * TransactionHomeFragment with the entry's position, and the subscriber to that event swaps the
 * screen. show checks the enabled flag, and enabled keeps the drawer's lock mode in step with that
 * flag.
 */
package ru.peldenia.tunit.utils;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

import ru.peldenia.tunit.R;

/**
 * The sliding menu over MainActivity's DrawerLayout. Its entries post TransactionHomeFragment:
 * 0 dashboard, 1 support, 2 device search, 3 service tools.
 */
public class SlidingMenuHelper {

    /**
     * Holds the most recently constructed helper and stays null until one is built, so getInstance
     * needs the constructor to have run first.
     */
    private static SlidingMenuHelper instance;

    private DrawerLayout mDrawer;
    private View mMenu, mDemo;
    private boolean mEnabled = true;

    public SlidingMenuHelper(DrawerLayout drawer) {
        instance = this;
        mDrawer = drawer;
        mMenu = drawer.findViewById(R.id.menu);
        mDemo = drawer.findViewById(R.id.menu_demo);
        // Each id's array position becomes the posted index, so reordering these ids changes which
        // screen each entry opens.
        int[] entries = {R.id.menu_dashboard, R.id.menu_support, R.id.menu_search, R.id.menu_settings};
        for (int i = 0; i < entries.length; i++) {
            // Copied into a final local because the anonymous listener can only capture
            // effectively final values; this gives one index per entry.
            final int index = i;
            drawer.findViewById(entries[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the drawer at once, without animation, before the screen change is
                    // posted.
                    mDrawer.closeDrawer(mMenu, false);
                    EventBus.getDefault().post(new TransactionHomeFragment(index));
                }
            });
        }
    }

    public static SlidingMenuHelper getInstance() {
        return instance;
    }

    /**
     * Opens the menu unless it is disabled.
     */
    public void show() {
        if (mEnabled) {
            mDrawer.openDrawer(mMenu, false);
        }
    }

    public void enabled(boolean value) {
        mEnabled = value;
        // LOCK_MODE_LOCKED_CLOSED also blocks the edge swipe, so disabling keeps the drawer shut
        // both through show and by gesture.
        mDrawer.setDrawerLockMode(value ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setDemo() {
        mDemo.setVisibility(View.VISIBLE);
    }

    public void hideDemo() {
        mDemo.setVisibility(View.GONE);
    }
}
