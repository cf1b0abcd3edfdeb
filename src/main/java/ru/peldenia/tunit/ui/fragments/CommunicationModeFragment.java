/*
 * Lists the FW modes and marks the stored activation mode. A tap opens the progress dialog and
 * sends the tapped mode's text to the chip through BleConnection. When a status event arrives, the
 * base class closes the dialog and the mark is read again from App's activation mode. The tap
 * itself never moves the mark.
 */
package ru.peldenia.tunit.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.peldenia.tunit.App;
import ru.peldenia.tunit.R;
import ru.peldenia.tunit.adapters.SelectionAdapter;
import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.bluetooth.events.EventBluetoothStatusReceived;

/**
 * The chip's FW modes A, B and C (App's activation mode 0, 1, 2), the current one selected.
 */
public class CommunicationModeFragment extends BaseFragment {

    private SelectionAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        final String[] modes = getResources().getStringArray(R.array.items_fw_modes);
        // The stored activation mode is used as the row index; a value outside the array marks no
        // row.
        adapter = new SelectionAdapter(view.getContext(), modes, App.get().getActivationMode());
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection follows the chip's reply, not the tap.
                if (BleConnection.getInstance() != null) {
                    // With no connection the tap does nothing, so no dialog is left waiting for a
                    // reply.
                    showProgressDialog("");
                    // The row's text from items_fw_modes is sent as the mode, so the array's
                    // entries are what the chip receives.
                    BleConnection.getInstance().commandSetFWMode(modes[position]);
                }
            }
        });
        return view;
    }

    @Override
    public void onEvent(EventBluetoothStatusReceived event) {
        super.onEvent(event);
        // Posted to the UI thread because EventBus delivers the event on the thread that posted
        // it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setSelectedPosition(App.get().getActivationMode());
                adapter.notifyDataSetChanged();
            }
        });
    }
}
