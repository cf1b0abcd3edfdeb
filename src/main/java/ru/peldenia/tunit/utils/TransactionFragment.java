/*
 * Carries a fragment and its title as an immutable EventBus event; the subscriber reads both
 * through the getters.
 */
package ru.peldenia.tunit.utils;

import android.support.v4.app.Fragment;

/**
 * EventBus event: MainActivity shows the fragment under the title, on the back stack.
 */
public class TransactionFragment {

    private Fragment fragment;
    private String title;

    /**
     * Neither argument is checked, so a null fragment or title reaches the subscriber unchanged.
     */
    public TransactionFragment(Fragment fragment, String title) {
        this.fragment = fragment;
        this.title = title;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getTitle() {
        return title;
    }
}
