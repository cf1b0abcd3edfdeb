/*
 * Shows strings in item_selection rows and marks one position as activated, which the row layout
 * can style as selected. The mark moves only through setSelectedPosition and shows after
 * notifyDataSetChanged.
 */
package ru.peldenia.tunit.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ru.peldenia.tunit.R;

/**
 * A list whose selected row is marked (activated).
 */
public class SelectionAdapter extends ArrayAdapter<String> {

    /**
     * A position outside the list, such as -1, marks no row.
     */
    private int selectedPosition;

    public SelectionAdapter(Context context, String[] items, int selectedPosition) {
        super(context, R.layout.item_selection, items);
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Set on every row, not just the marked one, so that a recycled view does not keep an old
        // activated state.
        view.setActivated(position == selectedPosition);
        return view;
    }
}
