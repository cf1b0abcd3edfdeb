/*
 * Home screen with four actions and a cancel button. Most of them navigate by posting events on
 * the default EventBus rather than changing fragments directly. Activating goes to car selection
 * when a device address is remembered and otherwise posts a home transaction with index 2. Support
 * posts index 1, and demo and cancel post index 0. The dealer button opens an email chooser
 * instead.
 */
package ru.peldenia.tunit.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

import ru.peldenia.tunit.App;
import ru.peldenia.tunit.R;
import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.utils.TransactionFragment;
import ru.peldenia.tunit.utils.TransactionHomeFragment;
import ru.peldenia.tunit.utils.Utils;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept as fields only so they can be wired to this listener and passed to the flip-in
     * animation.
     */
    View activate;
    View find;
    View support;
    View demo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_home, null);
        View buttonCancel = view.findViewById(R.id.bt_home_cancel);
        activate = view.findViewById(R.id.activate);
        find = view.findViewById(R.id.find);
        support = view.findViewById(R.id.support);
        demo= view.findViewById(R.id.demo);
        activate.setOnClickListener(this);
        find.setOnClickListener(this);
        support.setOnClickListener(this);
        demo.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        // With no remembered device and no demo mode there is nothing to return to, so cancel is
        // hidden but still keeps its space in the layout.
        if(BleConnection.getLastMac().isEmpty() && !App.get().isDemo()) {
            buttonCancel.setVisibility(View.INVISIBLE);
        } else {
            buttonCancel.setVisibility(View.VISIBLE);
        }
        // The flip-in runs once: disableAnim turns the flag off, so recreating the view later
        // shows the buttons without it.
        if(isShowAnim()){
            Utils.flipIn(new ArrayList<>(Arrays.asList(activate, find, support, demo)));
            disableAnim();
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId() ) {
            case R.id.activate:
                if(!BleConnection.getLastMac().isEmpty()) {
                    // Restarts the selection flow at its first stage before opening car selection.
                    App.get().setSelectionStage(0);
                    EventBus.getDefault().post(new TransactionFragment(new SelectCarFragment(), getString(R.string.select_car)));
                } else {
                    EventBus.getDefault().post(new TransactionHomeFragment(2));
                }
                break;
            case R.id.find:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + getString(R.string.email_dealer)));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_dealer));
                // If no app can handle the email intent, the exception is caught and the click has
                // no effect.
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.email_us)));
                } catch (ActivityNotFoundException ex) {
                }
                break;
            case R.id.support:
                EventBus.getDefault().post(new TransactionHomeFragment(1));
                break;
            case R.id.demo:
                // There is no break here: demo mode is switched on and control falls through to
                // post the same event as cancel.
                App.get().setDemo(true);

            case R.id.bt_home_cancel:
                EventBus.getDefault().post(new TransactionHomeFragment(0));
                break;
        }
    }
}
