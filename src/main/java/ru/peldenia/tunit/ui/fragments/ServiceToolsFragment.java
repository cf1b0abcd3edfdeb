/*
 * Settings screen for the paired device, offering communication mode, reset, unpair, fine tuning
 * and info. Reset sends a reconfigure command and keeps a progress overlay up, and how that
 * overlay ends depends on the software version in BleConnection's last status. Devices with
 * version at most 9 and subversion under 40 get a waiting message and a 30 s timer. Other devices
 * have the overlay closed by the next status event. onResume also closes it once the link is
 * settled, either connected or disconnected.
 */
package ru.peldenia.tunit.ui.fragments;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.peldenia.tunit.App;
import ru.peldenia.tunit.R;
import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.bluetooth.events.EventBluetoothStatusReceived;
import ru.peldenia.tunit.utils.SlidingMenuHelper;
import ru.peldenia.tunit.utils.ToolbarHelper;
import ru.peldenia.tunit.utils.TransactionFragment;
import ru.peldenia.tunit.views.InfoDialogFragment;

public class ServiceToolsFragment extends BaseFragment {
    @Override
    @SuppressLint("DefaultLocale")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_service_tools, null);

        // Navigation happens through an EventBus transaction, and whoever receives it performs the
        // fragment change.
        view.findViewById(R.id.communication_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TransactionFragment(new CommunicationModeFragment(), getString(R.string.service_tools)));
            }
        });

        view.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset does nothing in demo mode or without a link.
                if(!App.get().isDemo() && BleConnection.getInstance() != null) {
                    // The overlay goes up before the command is sent and before the version check.
                    showProgressDialog(null);
                    BleConnection.getInstance().commandReconfigure();
                    try {
                        // Example: version 9 with subversion 39 takes this branch, while 9.40 or
                        // 10.5 do not and instead wait for a status event. Both parts must parse
                        // as numbers; otherwise the catch closes the overlay.
                        if (Integer.valueOf(BleConnection.getInstance().getDeviceStatus().getSoftwareVersion()) <= 9 && Integer.valueOf(BleConnection.getInstance().getDeviceStatus().getSoftwareSubversion()) < 40) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After 30 s this closes the overlay only if the link is
                                        // connected at that moment; otherwise the overlay stays
                                        // until onResume or a status event closes it.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (BleConnection.getInstance() != null && BleConnection.getInstance().getCurrStatus() == BluetoothProfile.STATE_CONNECTED) {
                                                    hideProgressDialog();
                                                }
                                            }
                                        }, 30000);
                                    }
                                });
                            }
                            // Called after the timer is posted, and replaces the bare overlay with
                            // the waiting text.
                            showProgressDialog(getString(R.string.calibration_waiting));
                        }
                    } catch (Exception e) {
                        // Any failure while reading or parsing the status closes the overlay that
                        // was just shown.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                            }
                        });
                    }
                }
            }
        });

        view.findViewById(R.id.unpair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(BleConnection.getInstance() != null) {
                    // The live link is closed first, and only then is the stored connection state
                    // cleared.
                    BleConnection.getInstance().close(false);
                }
                BleConnection.reset();
                App.get().setDemo(false);
                SlidingMenuHelper.getInstance().enabled(false);
                // Clearing the whole back stack before posting HomeFragment leaves home as the
                // only screen, with the sliding menu disabled and demo mode off.
                getActivity().getSupportFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                EventBus.getDefault().post(new TransactionFragment(new HomeFragment(), ""));
            }
        });

        view.findViewById(R.id.fine_tune).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown through the child manager, so the dialog belongs to this fragment.
                new FineTuning().show(getChildFragmentManager(), "fine_tuning");
            }
        });

        view.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InfoDialogFragment().show(getChildFragmentManager(), "info");
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ToolbarHelper.getInstance().setTitle(getString(R.string.settings));
        // On return, the overlay is closed only for a non-demo connection that has settled as
        // connected or disconnected; any other state keeps it up.
        if(BleConnection.getInstance() != null && !App.get().isDemo() && (BleConnection.getInstance().getCurrStatus() == BluetoothProfile.STATE_CONNECTED || BleConnection.getInstance().getCurrStatus() == BluetoothProfile.STATE_DISCONNECTED)) {
            hideProgressDialog();
        }
    }

    @Subscribe
    @Override
    public void onEvent(EventBluetoothStatusReceived event) {
        // The version check and any resulting hide run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is the exact complement of the reset check, so only devices outside that
                // version range close the dialog on a status event. As on reset, a non-numeric
                // version or a missing status closes it.
                try {
                    if( Integer.valueOf(BleConnection.getInstance().getDeviceStatus().getSoftwareVersion()) > 9 || Integer.valueOf(BleConnection.getInstance().getDeviceStatus().getSoftwareSubversion()) >= 40) {
                        hideProgressDialog();
                    }
                } catch (Exception e) {
                    hideProgressDialog();
                }
            }
        });
    }
}
