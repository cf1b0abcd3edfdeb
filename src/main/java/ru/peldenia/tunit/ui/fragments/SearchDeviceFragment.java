/*
 * Runs a Bluetooth LE scan while the screen is resumed and adds each new device to the device list
 * and to the adapter's label list at the same time. A tap stops the scan, stores the device's
 * address and name in BleConnection, opens the progress dialog and starts a connection. On
 * success, car selection is reset to its first stage and SelectCarFragment is pushed; on failure
 * the dialog is only closed.
 */
package ru.peldenia.tunit.ui.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import ru.peldenia.tunit.App;
import ru.peldenia.tunit.R;
import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.bluetooth.BluetoothConnectionInterface;
import ru.peldenia.tunit.utils.TransactionFragment;

/**
 * Device search: a Bluetooth LE scan lists the chips found; tapping one pairs it and goes on to
 * select the car.
 */
public class SearchDeviceFragment extends BaseFragment {

    /**
     * Kept in the same order as the adapter's rows, since both are appended together on the UI
     * thread, so row i always maps to devices.get(i).
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        adapter = new ArrayAdapter<>(view.getContext(), R.layout.item_selection, new ArrayList<String>());
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(devices.get(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Turns Bluetooth on if it is off; the scan is started in either case.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        // Paired with stopLeScan in onPause and in connect, so no scan keeps running while the
        // screen is hidden or a connection is being opened.
        bluetoothAdapter.startLeScan(scanCallback);
    }

    @Override
    public void onPause() {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
        super.onPause();
    }

    private void connect(BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
        // Stored before connecting, so SelectCarFragment can reconnect to the same chip by its
        // address later.
        BleConnection.setLastMac(device.getAddress());
        BleConnection.setLastName(device.getName());
        showProgressDialog("");
        new BleConnection(device, new BluetoothConnectionInterface() {
            @Override
            public void connectionSuccess() {
                hideProgressDialog();
                // Restarts car selection at the mark stage, so SelectCarFragment does not open on
                // a stage left over from an earlier run.
                App.get().setSelectionStage(0);
                // MainActivity handles this event by pushing the screen with a back arrow and the
                // select_car title.
                EventBus.getDefault().post(new TransactionFragment(new SelectCarFragment(), App.get().getString(R.string.select_car)));
            }

            @Override
            public void connectionFailed() {
                hideProgressDialog();
            }
        });
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The LE callback can arrive off the UI thread, so the list changes are moved onto it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A scan reports the same device many times; BluetoothDevice equality compares
                    // addresses, so each chip gets one row.
                    if (!devices.contains(device)) {
                        devices.add(device);
                        // A device that reports no name shows as "null" followed by its address.
                        adapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            });
        }
    };
}
