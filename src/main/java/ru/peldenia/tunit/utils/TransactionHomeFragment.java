/*
 * Carries one home-screen index as an EventBus event; the value is stored unchecked, so range
 * limits are left to the subscriber.
 */
package ru.peldenia.tunit.utils;

/**
 * EventBus event: MainActivity replaces the screen with a home one, 0 dashboard, 1 support,
 * 2 device search, 3 service tools.
 */
public class TransactionHomeFragment {

    private int index;

    public TransactionHomeFragment(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
