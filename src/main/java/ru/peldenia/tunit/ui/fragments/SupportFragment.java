/*
 * Shows the support contacts screen by inflating one fixed layout; it keeps no state and has no
 * behaviour of its own.
 */
package ru.peldenia.tunit.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.peldenia.tunit.R;

/**
 * The support screen: the support contacts.
 */
public class SupportFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_support, container, false);
    }
}
