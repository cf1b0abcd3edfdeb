/*
 * Downloads the whole car catalogue once per view and walks through it by App's selection stage.
 * Tapping a mark or a model stores it in App, advances the stage and rebuilds the list from the
 * catalogue. Tapping a modification starts a chain: fetch its settings, then its program file, and
 * store both in BleConnection. The chain then sends the configure command if a connection exists,
 * flags the dashboard and returns home. Every server call goes through ServerCallback, which
 * handles the result on the UI thread and reports failures with a toast.
 */
package ru.peldenia.tunit.ui.fragments;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.peldenia.tunit.App;
import ru.peldenia.tunit.R;
import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.interfaces.APICars;
import ru.peldenia.tunit.models.ModificationItem;
import ru.peldenia.tunit.models.Settings;
import ru.peldenia.tunit.utils.TransactionHomeFragment;

/**
 * Selects the car from the content server's catalogue in App's selection stages, 0 mark, 1 model,
 * 2 modification, then activates the chip with the modification's settings and program.
 */
public class SelectCarFragment extends BaseFragment {

    private ListView listView;
    /**
     * Null until getCars succeeds; until then the list has no adapter, so there are no rows to
     * tap.
     */
    private Map<String, Map<String, List<ModificationItem>>> cars;
    private APICars api;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stage is read from App rather than kept here, so a reopened screen resumes
                // at the stored stage with the stored mark and model.
                switch (App.get().getSelectionStage()) {
                    case 0:
                        // At stage 0, a tap on the second row stores that row's mark, moves to
                        // stage 1 and lists that mark's models.
                        App.get().setMark((String) parent.getItemAtPosition(position));
                        App.get().setSelectionStage(1);
                        showStage();
                        break;
                    case 1:
                        App.get().setModel((String) parent.getItemAtPosition(position));
                        App.get().setSelectionStage(2);
                        showStage();
                        break;
                    default:
                        // The row position indexes modifications() directly, because showStage
                        // lists the items in the same order.
                        selectModification(modifications().get(position));
                        break;
                }
            }
        });

        // Uses the address stored by SearchDeviceFragment; the connection gets no callback, so
        // nothing on this screen waits for it.
        if (BleConnection.getInstance() == null) {
            // Connects to the stored chip while the car is selected, so that it can be configured.
            new BleConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BleConnection.getLastMac()), null);
        }

        // Kept for this screen's settings and file requests, all against the base URL read when it
        // was created.
        api = App.get().getRetrofit().create(APICars.class);
        // The dialog stays open until the catalogue arrives or the call fails; both outcomes close
        // it.
        showProgressDialog("");
        api.getCars().enqueue(new ServerCallback<Map<String, Map<String, List<ModificationItem>>>>() {
            @Override
            void onSuccess(Map<String, Map<String, List<ModificationItem>>> body) {
                hideProgressDialog();
                cars = body;
                showStage();
            }
        });
        return view;
    }

    private List<ModificationItem> modifications() {
        // If the stored mark and model are not in the catalogue, the first get returns null and
        // the chained get throws NullPointerException.
        return cars.get(App.get().getMark()).get(App.get().getModel());
    }

    private void showStage() {
        List<String> items = new ArrayList<>();
        switch (App.get().getSelectionStage()) {
            case 0:
                // Marks and models are map keys, and the tap handler reads them back as text
                // through getItemAtPosition.
                items.addAll(cars.keySet());
                break;
            case 1:
                items.addAll(cars.get(App.get().getMark()).keySet());
                break;
            default:
                for (ModificationItem item : modifications()) {
                    // Title "1.6" with hp 110 and nm 150 shows as "1.6 110 hp 150 nm".
                    items.add(item.getTitle() + " " + item.getHp() + " hp " + item.getNm() + " nm");
                }
                break;
        }
        // Each stage gets a new adapter, which replaces the whole list.
        listView.setAdapter(new ArrayAdapter<>(listView.getContext(), R.layout.item_selection, items));
    }

    /**
     * Stores the modification, its settings item and its program, then configures the chip.
     */
    private void selectModification(final ModificationItem modification) {
        // Stored before any request, so App keeps the modification even if the settings or file
        // request fails.
        App.get().setModification(modification);
        showProgressDialog("");
        api.getSettings(modification.getId()).enqueue(new ServerCallback<Settings.Item>() {
            @Override
            void onSuccess(final Settings.Item settings) {
                // Stored before the file request, so the settings stay in BleConnection even if
                // the download fails.
                BleConnection.setLastSettingsItem(settings);
                api.getFile(settings.getFileUrl()).enqueue(new ServerCallback<ResponseBody>() {
                    @Override
                    void onSuccess(ResponseBody program) throws IOException {
                        // string() reads the whole body and can throw IOException, which
                        // ServerCallback reports as the server error toast.
                        String content = program.string();
                        BleConnection.setLastSettingsItemContent(content);
                        // The dialog opened by selectModification stays open through both requests
                        // and is closed in activate.
                        activate(modification, settings, content);
                    }
                });
            }
        });
    }

    private void activate(ModificationItem modification, Settings.Item settings, String program) {
        // With no connection the program is only stored, and the screen still moves on to the
        // dashboard.
        if (BleConnection.getInstance() != null) {
            BleConnection.getInstance().commandConfigure(modification, settings, program);
        }
        // Set before leaving, so the dashboard can read from App that an activation was requested.
        App.get().setActivateDashboard(true);
        hideProgressDialog();
        // Index 0 opens the dashboard in MainActivity, which also clears the back stack holding
        // this screen.
        EventBus.getDefault().post(new TransactionHomeFragment(0));
    }

    /**
     * A content server reply, handled on the UI thread: the body on success; an error or no
     * answer closes the dialog and says the server is unreachable.
     */
    private abstract class ServerCallback<T> implements Callback<T> {

        /**
         * Runs on the UI thread; an IOException thrown here is reported the same way as a failed
         * request.
         */
        abstract void onSuccess(T body) throws IOException;

        @Override
        public void onResponse(Call<T> call, final Response<T> response) {
            // If the screen is detached when the reply arrives, the reply is dropped and the
            // dialog is left as it is.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A non-2xx status skips onSuccess and falls through to serverError,
                            // as an IOException from onSuccess does.
                            if (response.isSuccessful()) {
                                onSuccess(response.body());
                                return;
                            }
                        } catch (IOException e) {
                            // reported below
                        }
                        serverError();
                    }
                });
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        serverError();
                    }
                });
            }
        }

        /**
         * Every failure path ends here, so the dialog is closed after any server error reached
         * through ServerCallback.
         */
        private void serverError() {
            hideProgressDialog();
            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
        }
    }
}
