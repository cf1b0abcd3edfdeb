/*
 * Drives a shared toolbar in which one button switches between a menu icon and a back arrow,
 * beside a title and a status chip. The constructor looks up the three views once in the given
 * parent and stores itself for getInstance(). Callers register the click listeners first, then
 * call showMainMenu or showBack, which attach whichever listener is stored at that moment.
 */
package ru.peldenia.tunit.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.peldenia.tunit.R;

public class ToolbarHelper {

    // Most recently created helper, exposed through getInstance()
    private static ToolbarHelper instance;

    private Context mContext;
    private View.OnClickListener mMenuOnClickListener;
    private View.OnClickListener mBackClickListener;

    private ImageView mMenu;
    private TextView mTitle, mChipStatus;

    public ToolbarHelper(Context context, View parent) {
        instance = this;
        mContext = context;

        mMenu = (ImageView) parent.findViewById(R.id.menu_button);
        mTitle = (TextView) parent.findViewById(R.id.title);
        mChipStatus = (TextView) parent.findViewById(R.id.chipStatus);
    }

    public static ToolbarHelper getInstance() {
        return instance;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void showMainMenu(String title) {
        mTitle.setText(title);
        mMenu.setImageResource(R.drawable.ic_menu_button);
        mTitle.setVisibility(View.VISIBLE);
        // The listener is attached to the button now, so a later setClickListenerMenu call has no
        // effect until showMainMenu runs again.
        mMenu.setOnClickListener(mMenuOnClickListener);
    }

    public void showBack(String title) {
        mTitle.setText(title);
        mMenu.setImageResource(R.drawable.ic_arrow_left);
        mTitle.setVisibility(View.VISIBLE);
        mMenu.setOnClickListener(mBackClickListener);
    }

    public void showDashboardStatus() {
        // Only the title is hidden here; showMainMenu and showBack make it visible again.
        mTitle.setVisibility(View.GONE);
    }

    public TextView getChipStatus() {
        return mChipStatus;
    }

    public void setClickListenerMenu(View.OnClickListener listener) {
        mMenuOnClickListener = listener;
    }

    public void setClickListenerBack(View.OnClickListener listener) {
        mBackClickListener = listener;
    }
}
