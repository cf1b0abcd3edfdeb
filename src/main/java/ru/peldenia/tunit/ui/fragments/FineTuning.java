/*
 * Full-screen dialog that lists fine-tuning options and sends the tapped one to the connected
 * device. The list preselects the position stored in App. Outside demo mode, a tap either sends
 * the command through the shared BleConnection instance, stores the position and moves the
 * highlight, or, when no instance exists, starts a reconnect to the last known address. A modal
 * progress dialog covers the screen while reconnecting or while progress text is shown; it is held
 * in a static field shared by every instance and is updated and closed only on the UI thread.
 */
package ru.peldenia.tunit.ui.fragments;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.peldenia.tunit.App;
import ru.peldenia.tunit.R;
import ru.peldenia.tunit.adapters.SelectionAdapter;
import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.bluetooth.BluetoothConnectionInterface;
import ru.peldenia.tunit.views.InfoDialogFragment;

/**
 * Тонкая настройка
 */
public class FineTuning extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame, with the app theme as the dialog style, so the layout's own background and
        // buttons make up the whole window.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreate because the dialog and its window only exist once the
        // fragment's activity has been created.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.FineTuningDialogAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before content is added to the window, and that
        // happens only after this method returns the view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.fragment_fine_tuning, container, false);

        final ListView listView = (ListView) view.findViewById(R.id.listView);
        // Highlights the item whose index App stored from the last tap that was sent to the
        // device.
        final SelectionAdapter adapter = new SelectionAdapter(view.getContext(),
                getResources().getStringArray(R.array.items_fine_tuning),
                App.get().getPositionFineTining());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In demo mode taps are ignored, so neither the device nor the stored position
                // changes.
                if(!App.get().isDemo()) {
                    if (BleConnection.getInstance() != null) {
                        // The position is stored and highlighted only after the command is handed
                        // to the connection, so the list shows what was sent.
                        BleConnection.getInstance().commandSetFineTune(position, null);
                        App.get().setPositionFineTining(position);
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                    } else {
                        // Without a connection the tapped position is neither sent nor stored;
                        // only a reconnect is attempted.
                        reconnectToChip();
                    }
                }
            }
        });

        view.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the info dialog with type 1, whereas the service tools screen opens the
                // same dialog without calling setType.
                new InfoDialogFragment().setType(1).show(getChildFragmentManager(), "info");
            }
        });

        return view;
    }

    public void hideProgressDialog() {
        // The dialog is checked again inside the runnable because another posted call may have
        // dismissed or replaced it before this one runs. When there is no activity, nothing is
        // posted.
        if(progressDialog != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Static, so all instances share one dialog and it outlives this fragment; a later instance
     * can close a dialog that an earlier one opened.
     */
    private static Dialog progressDialog;
    /**
     * Time of the last non-numeric message, or 0 when no timeout is pending.
     */
    private long lastProgressShowed = 0;
    public void showProgressDialog(final String progress) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every call clears a pending 30 s timeout, on the UI thread in call order, so
                    // only a new non-numeric message arms it again.
                    lastProgressShowed = 0;
                    // A dialog that is still showing is reused, so repeated calls only update its
                    // content.
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = new Dialog(getActivity(), R.style.AppTheme);
                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progressDialog.setContentView(R.layout.progress_dialog);
                        progressDialog.setCancelable(false);
                        // Semi-transparent black backdrop behind the progress layout.
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#aa000000")));
                        progressDialog.show();
                    }
                    // Null or empty text hides the progress block and leaves a bare modal overlay,
                    // which is how reconnectToChip uses it.
                    if(progress != null && !progress.isEmpty()) {
                        progressDialog.findViewById(R.id.rl_progress_container).setVisibility(View.VISIBLE);
                        // A numeric string such as "45" sets the bar to 45 and puts 45 into the
                        // calibrating text. Any other text makes Integer.valueOf throw, so the bar
                        // is reset to 0 and the text is shown as it is.
                        try {
                            ((ProgressBar)progressDialog.findViewById(R.id.pb_calibrating)).setProgress(Integer.valueOf(progress));
                            ((TextView)progressDialog.findViewById(R.id.tv_progress_description)).setText(getString(R.string.calibrating, progress));
                        } catch (Exception e) {
                            ((ProgressBar)progressDialog.findViewById(R.id.pb_calibrating)).setProgress(0);
                            ((TextView)progressDialog.findViewById(R.id.tv_progress_description)).setText(progress);

                            lastProgressShowed = System.currentTimeMillis();
                            // Such a message closes the dialog after 30 s unless a later call has
                            // cleared lastProgressShowed or armed it again.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: a message at time T arms a check that runs at
                                    // T+30000. Another non-numeric message at T+10000 moves
                                    // lastProgressShowed to T+10000, so the first check fails
                                    // because T+40000 is later than T+30000. The second check then
                                    // closes the dialog at T+40000.
                                    if (lastProgressShowed != 0 && lastProgressShowed + 30000 <= System.currentTimeMillis()) {
                                        hideProgressDialog();
                                    }
                                }
                            }, 30000);
                        }
                    } else {
                        progressDialog.findViewById(R.id.rl_progress_container).setVisibility(View.GONE);
                    }
                }
            });
        }
    }


    private void reconnectToChip() {
        // An empty last address means no device is remembered, so nothing is attempted and no
        // dialog is shown.
        if(!BleConnection.getLastMac().equals("")) {
            showProgressDialog(null);
            // The new connection reports through this interface. Success and failure both only
            // close the overlay, with no retry and no message.
            new BleConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BleConnection.getLastMac()), new BluetoothConnectionInterface() {
                @Override
                public void connectionSuccess() {
                    hideProgressDialog();
                }

                @Override
                public void connectionFailed() {
                    hideProgressDialog();
                }
            });
        }
    }
}
