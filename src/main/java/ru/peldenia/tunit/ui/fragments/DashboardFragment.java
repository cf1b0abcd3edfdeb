/*
 * Shows the driving-mode dashboard and switches between sport plus, sport, stock and eco modes. In
 * demo mode the switch is simulated; otherwise it is sent to the device through BleConnection.
 * onCreateView binds the views, then either sets up the demo or checks the adapter and the
 * connection, and it registers an adapter-state receiver that onDestroy removes. A mode button
 * clears the selection and opens a progress dialog. The device then answers through onEvent with a
 * status, which redraws the dial and the selected button from the reported mode code, or with an
 * error, which resets the view. reconnectToChip opens a new connection to the last stored address,
 * either when no usable link exists or when the adapter turns on.
 */
package ru.peldenia.tunit.ui.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.peldenia.tunit.App;
import ru.peldenia.tunit.R;
import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.bluetooth.BluetoothConnectionInterface;
import ru.peldenia.tunit.bluetooth.events.EventBluetoothStatusReceived;
import ru.peldenia.tunit.bluetooth.events.errors.EventBluetoothError;
import ru.peldenia.tunit.models.ModificationItem;
import ru.peldenia.tunit.utils.SlidingMenuHelper;
import ru.peldenia.tunit.utils.ToolbarHelper;
import ru.peldenia.tunit.views.CircleGradient;
import ru.peldenia.tunit.views.InfoDialogFragment;

/**
 * One onClick handles the menu, info and all four mode buttons.
 */
public class DashboardFragment extends BaseFragment implements View.OnClickListener {

    CircleGradient dashboard;
    TextView nameMode;
    TextView car;
    /**
     * Each mode has a button view and a label. selected and deselected toggle the pair together:
     * the button's selected state and the label's bold typeface.
     */
    View btSportPlus, btSport, btStock, btEco;
    TextView txSportPlus, txSport, txStock, txEco;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_dashboard, null);

        dashboard = (CircleGradient) v.findViewById(R.id.dashboard);
        nameMode = (TextView) v.findViewById(R.id.name_mode);
        car = (TextView) v.findViewById(R.id.car);

        btSportPlus = v.findViewById(R.id.button_sport_plus);
        btSport = v.findViewById(R.id.button_sport);
        btStock = v.findViewById(R.id.button_stock);
        btEco = v.findViewById(R.id.button_eco);

        txSportPlus = (TextView) v.findViewById(R.id.text_sport_plus);
        txSport = (TextView) v.findViewById(R.id.text_sport);
        txStock = (TextView) v.findViewById(R.id.text_stock);
        txEco = (TextView) v.findViewById(R.id.text_eco);

        // The menu and info buttons share the click handler, and their clicks work even when the
        // dashboard is not activated.
        v.findViewById(R.id.menu_button).setOnClickListener(this);
        v.findViewById(R.id.info).setOnClickListener(this);

        btSportPlus.setOnClickListener(this);
        btSport.setOnClickListener(this);
        btStock.setOnClickListener(this);
        btEco.setOnClickListener(this);

        // Demo mode needs no device. It activates the dashboard, shows the demo car name and
        // starts on stock.
        if (App.get().isDemo()) { //Demo

            SlidingMenuHelper.getInstance().setDemo();
            App.get().setActivateDashboard(true);
            car.setText(getString(R.string.demo_mark_model));


            // Posting to the dial view defers setStandart to the view's message queue, so it runs
            // after this method returns.
            dashboard.post(new Runnable() {
                @Override
                public void run() {
                    dashboard.setStandart();
                    nameMode.setText(getString(R.string.stock));
                }
            });

            selected(btStock, txStock);
        } else { //bluetoothConnection

            // Outside demo mode the adapter state decides the path. If Bluetooth is off it is
            // switched on, and the receiver's STATE_ON handling performs the reconnect.
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            } else {
                // The demo entry is hidden only on this branch, when the adapter is already on.
                SlidingMenuHelper.getInstance().hideDemo();
                // A link that exists and is not disconnected (connected or still changing state)
                // keeps the waiting dialog open. Otherwise a fresh connection is attempted.
                if (BleConnection.getInstance() != null && BleConnection.getInstance().getCurrStatus() != BluetoothProfile.STATE_DISCONNECTED) {
                    showProgressDialog(getString(R.string.calibration_waiting));
                    try {

                        // Firmware up to version 9 with a subversion under 40 arms a 30-second
                        // timer that closes the dialog only if the link is connected by then.
                        // Example: version 9, subversion 39 arms it; version 9, subversion 40 and
                        // version 10, subversion 5 do not, and their dialog waits for a status or
                        // error event.
                        if ((Integer.valueOf(BleConnection.getInstance().getDeviceStatus().getSoftwareVersion()) <= 9) &&
                                (Integer.valueOf(BleConnection.getInstance().getDeviceStatus().getSoftwareSubversion()) < 40)) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (BleConnection.getInstance() != null) {
                                        if (BleConnection.getInstance().getCurrStatus() == BluetoothProfile.STATE_CONNECTED)
                                            hideProgressDialog();
                                    }
                                }
                            },30000);
                        }
                    } catch (Exception ex) {
                        // A version that cannot be parsed as an integer, or any other exception
                        // while reading the status, closes the dialog at once.
                        this.hideProgressDialog();
                    }

                } else {
                    reconnectToChip();
                }
            }
        }

        // Listens for adapter on/off changes for the fragment's lifetime and is unregistered in
        // onDestroy.
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        return v;
    }

    /**
     * An empty stored address returns before any dialog is shown. Otherwise a new BleConnection to
     * that address is built with a callback that reports the outcome.
     */
    private void reconnectToChip() {
        if (BleConnection.getLastMac().equals("")) {
            return;
        }
        showProgressDialog("");

        new BleConnection(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(BleConnection.getLastMac()), new BluetoothConnectionInterface() {
            // Fills the car line from the stored vehicle and modification on the UI thread, then
            // closes the dialog.
            @Override
            public void connectionSuccess() {

                // View changes go through runOnUiThread so they run on the main thread, whichever
                // thread calls back. The fragment may already be detached when success arrives.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ModificationItem item = App.get().getModification();
                            car.setText(App.get().getMark() + " " + App.get().getModel() + " " + item.getTitle() + " "
                                    + item.getHp() + " hp " + item.getNm() + " nm");
                        }
                    });
                }
                // Runs even when getActivity() is null, so the dialog closes even if the car text
                // could not be updated.
                hideProgressDialog();
            }

            @Override
            public void connectionFailed() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posting again to the dial view queues the reset behind any dial
                            // change already posted there.
                            dashboard.post(new Runnable() {
                                @Override
                                public void run() {
                                    dashboard.setStandart();
                                    deselected();
                                    hideProgressDialog();
                                }
                            });
                        }
                    });
                }

            }
        });
    }

    /**
     * Re-enables the side menu and the main toolbar with its dashboard status. Only a link that
     * exists but is not connected goes on to redraw from the last device status.
     */
    @Override
    public void onResume() {
        super.onResume();

        SlidingMenuHelper.getInstance().enabled(true);

        ToolbarHelper.getInstance().showMainMenu("");
        ToolbarHelper.getInstance().showDashboardStatus();

        final BleConnection bluetoothConnection = BleConnection.getInstance();

        // Returns early, with the dialog closed, when there is no connection object, in demo mode,
        // or when already connected.
        if (bluetoothConnection == null || App.get().isDemo() ||
                BleConnection.getInstance().getCurrStatus() == BluetoothProfile.STATE_CONNECTED) {
            hideProgressDialog();
            return;
        }

        dashboard.post(new Runnable() {
            @Override
            public void run() {
                // Device mode codes: eco selects eco, spp sport plus, spt sport and stc stock. Any
                // other code leaves the dial and the buttons unchanged.
                switch (BleConnection.getInstance().getDeviceStatus().getMode()) {
                    case "eco":
                        dashboard.setEco();
                        nameMode.setText(getString(R.string.eco));
                        selected(btEco, txEco);
                        break;
                    case "spp":
                        dashboard.setSportPlus();
                        nameMode.setText(getString(R.string.sport_plus));
                        selected(btSportPlus, txSportPlus);
                        break;
                    case "spt":
                        dashboard.setSport();
                        nameMode.setText(getString(R.string.sport));
                        selected(btSport, txSport);
                        break;
                    case "stc":
                        dashboard.setStandart();
                        nameMode.setText(getString(R.string.stock));
                        selected(btStock, txStock);
                        break;
                }
            }
        });

        // Example: mark A, model B, title C, 150 hp and 300 nm give "A B C 150 hp 300 nm".
        ModificationItem item = App.get().getModification();
        car.setText(App.get().getMark() + " " + App.get().getModel() + " " + item.getTitle() + " " +
                item.getHp() + " hp " + item.getNm() + " nm");


        // Because of the early return, the link here is never connected. A disconnected link
        // closes the dialog, while a connecting or disconnecting one keeps it open.
        if (BleConnection.getInstance().getCurrStatus() == BluetoothProfile.STATE_CONNECTED ||
                BleConnection.getInstance().getCurrStatus() == BluetoothProfile.STATE_DISCONNECTED)
            hideProgressDialog();
    }


    @Override
    public void onClick(View v) {

        // Mode buttons act only when the dashboard is activated and the dial is not animating.
        // Clicks during an animation are dropped, not queued.
        if (App.get().isActivateDashboard() && !dashboard.isAnimating())
            switch (v.getId()) {
                case R.id.button_sport_plus:
                    deselected();
                    // On a real device the dialog stays until a status or error event closes it; with
                    // no link nothing is sent and it closes at once.
                    showProgressDialog("");
                    // Demo mode fakes the device reply: after 500 ms it closes the dialog and
                    // draws the chosen mode.
                    if (!App.get().isDemo()) {
                        if (BleConnection.getInstance() != null)
                            BleConnection.getInstance().commandSetMode("spp", null);
                        else
                            hideProgressDialog();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                dashboard.setSportPlus();
                                nameMode.setText(getString(R.string.sport_plus));
                                selected(btSportPlus, txSportPlus);
                            }
                        }, 500);
                    }
                    break;
                // Same flow as sport plus, but sends the spt code or draws sport in demo mode.
                case R.id.button_sport:
                    deselected();
                    showProgressDialog("");
                    if (!App.get().isDemo()) {
                        if (BleConnection.getInstance() != null)
                            BleConnection.getInstance().commandSetMode("spt", null);
                        else
                            hideProgressDialog();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                dashboard.setSport();
                                nameMode.setText(getString(R.string.sport));
                                selected(btSport, txSport);
                            }
                        }, 500);
                    }
                    break;
                // Same flow, but sends the eco code or draws eco in demo mode.
                case R.id.button_eco:
                    deselected();
                    showProgressDialog("");
                    if (!App.get().isDemo()) {
                        if (BleConnection.getInstance() != null)
                            BleConnection.getInstance().commandSetMode("eco", null);
                        else
                            hideProgressDialog();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                dashboard.setEco();
                                nameMode.setText(getString(R.string.eco));
                                selected(btEco, txEco);
                            }
                        }, 500);
                    }
                    break;
                // Same flow, but sends the stc code or draws the standard dial in demo mode.
                case R.id.button_stock:
                    deselected();
                    showProgressDialog("");
                    if (!App.get().isDemo()) {
                        if (BleConnection.getInstance() != null)
                            BleConnection.getInstance().commandSetMode("stc", null);
                        else
                            hideProgressDialog();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                dashboard.setStandart();
                                nameMode.setText(getString(R.string.stock));
                                selected(btStock, txStock);
                            }
                        }, 500);
                    }
                    break;
            }

        if (v.getId() == R.id.info) {
            InfoDialogFragment infoDialogFragment = new InfoDialogFragment();
            infoDialogFragment.setType(0);
            // Shown through the child fragment manager under the tag "info".
            infoDialogFragment.show(getChildFragmentManager(), "info");
        }

        if (v.getId() == R.id.menu_button) {
            SlidingMenuHelper.getInstance().show();
        }
    }

    /**
     * Marks a single mode without clearing the others, so a mode change needs deselected first to
     * keep at most one highlighted.
     */
    private void selected(View view, TextView textView) {
        view.setSelected(true);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Clears the selected state and the bold label of all four mode buttons, leaving none
     * highlighted.
     */
    private void deselected() {
        btSportPlus.setSelected(false);
        btSport.setSelected(false);
        btStock.setSelected(false);
        btEco.setSelected(false);

        txSportPlus.setTypeface(Typeface.DEFAULT);
        txSport.setTypeface(Typeface.DEFAULT);
        txStock.setTypeface(Typeface.DEFAULT);
        txEco.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void onEvent(EventBluetoothStatusReceived event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                // Version above 9, or subversion 40 or more, closes the dialog at once. Example:
                // version 10, subversion 5 closes now, while version 9, subversion 12 takes the
                // waiting branch.
                if ((Integer.valueOf(BleConnection.getInstance().getDeviceStatus().getSoftwareVersion()) > 9) ||
                        (Integer.valueOf(BleConnection.getInstance().getDeviceStatus().getSoftwareSubversion()) >= 40)) {
                    hideProgressDialog();
                }
                else
                    {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   // Posting the timer and showing the dialog happen in
                                                   // the same runnable, so the dialog shows at once and
                                                   // the connected check runs 30 seconds later.
                                                   new Handler().postDelayed(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           if (BleConnection.getInstance() != null) {
                                                               if (BleConnection.getInstance().getCurrStatus() == BluetoothProfile.STATE_CONNECTED)
                                                                   hideProgressDialog();
                                                           }
                                                       }
                                        },30000);
                                                   showProgressDialog(getString(R.string.calibration_waiting));
                                               }
                                           });}
                } catch (Exception ex) {
                    // A parse or status failure closes the dialog, and the mode redraw below still
                    // runs afterwards.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                }
                // Calls showStatusModeSet, then clears every button, so the switch leaves exactly
                // one selected for a known code and none for an unknown one.
                showStatusModeSet();
                deselected();

                switch (BleConnection.getInstance().getDeviceStatus().getMode()) {
                    case "eco":
                        dashboard.setEco();
                        nameMode.setText(getString(R.string.eco));
                        selected(btEco, txEco);
                        break;
                    case "spp":
                        dashboard.setSportPlus();
                        nameMode.setText(getString(R.string.sport_plus));
                        selected(btSportPlus, txSportPlus);
                        break;
                    case "spt":
                        dashboard.setSport();
                        nameMode.setText(getString(R.string.sport));
                        selected(btSport, txSport);
                        break;
                    case "stc":
                        dashboard.setStandart();
                        nameMode.setText(getString(R.string.stock));
                        selected(btStock, txStock);
                        break;
                }
            }
        });

    }

    @Override
    public void onEvent(EventBluetoothError event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                nameMode.setText("");
                dashboard.setStandart();
                deselected();
                showStatusConnectingProblem();
            }
        });

    }

    /**
     * Reconnects once the adapter reports STATE_ON. Every other adapter state is ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing, and it matches no case.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        reconnectToChip();
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreateView, so the receiver stops getting
        // adapter broadcasts once the fragment is destroyed.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }
}
