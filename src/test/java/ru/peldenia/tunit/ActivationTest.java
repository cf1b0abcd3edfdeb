/*
 * Drives the activation flow end to end on MainActivity: searching for and pairing the chip,
 * choosing make, model and modification, and checking what the chip is configured with. Tests tap
 * through the real screens using the AppRun helpers and feed the chip's advertisement or a made-up
 * scan result into the Bluetooth shadow. They then poll the main looper while the link and network
 * threads finish. The file also covers a failed connection, an unreachable content server and the
 * dealer list served over Retrofit.
 */
package ru.peldenia.tunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.interfaces.APIDealers;
import ru.peldenia.tunit.models.Dealer;
import ru.peldenia.tunit.stubs.ChipStandIn;
import ru.peldenia.tunit.ui.fragments.DashboardFragment;
import ru.peldenia.tunit.ui.fragments.SearchDeviceFragment;
import ru.peldenia.tunit.ui.fragments.SelectCarFragment;

public class ActivationTest extends AppRun {

    /**
     * Looked up afresh on every call because the current screen, and so its list, changes as the
     * flow moves on.
     */
    private ListView list() {
        return (ListView) screen().getView().findViewById(R.id.listView);
    }

    private void tapRow(final String row) throws Exception {
        // Waits until the list has an adapter and rows and no dialog is showing, so a click is not
        // lost on a list that is still loading.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getAdapter() != null && list().getCount() > 0 && !dialogShown();
            }
        });
        for (int i = 0; i < list().getCount(); i++) {
            // Matches on the start of the row's toString, so a row can be picked by its leading
            // text without knowing the rest.
            if (list().getItemAtPosition(i).toString().startsWith(row)) {
                shadowOf(list()).performItemClick(i);
                idle();
                return;
            }
        }
        // Fails the test when no row starts with the text, instead of silently doing nothing.
        throw new AssertionError(row + " not listed");
    }

    private void pairFromSearch() throws Exception {
        start();
        tap(R.id.activate);
        // Advertised after tapping activate, once the search screen is open.
        chip.advertise();
        idle();
        // A device row reads as the name, a newline, then the MAC.
        tapRow("RSchip\n" + ChipStandIn.MAC);
    }

    @Test
    public void searchListsTheChipAndPairsIt() throws Exception {
        pairFromSearch();
        assertEquals(ChipStandIn.MAC, BleConnection.getLastMac());
        assertEquals("RSchip", BleConnection.getLastName());
        waitForScreen(SelectCarFragment.class);
        assertEquals("select car", text(R.id.title));
    }

    @Test
    public void selectingTheCarConfiguresTheChipAndShowsTheDashboard() throws Exception {
        pairFromSearch();
        waitForScreen(SelectCarFragment.class);
        tapRow("Audi");
        tapRow("A4");
        tapRow("2.0 TFSI 190 hp 320 nm");
        waitForScreen(DashboardFragment.class);
        assertEquals("Audi", App.get().getMark());
        assertEquals("A4", App.get().getModel());
        // Id 42 reappears in the Configure line below padded to 15 digits, and file number 1056 is
        // padded to 7.
        assertEquals(42, App.get().getModification().getId());
        assertEquals("/media/files/1056.txt", BleConnection.getLastSettingsItem().getFileUrl());
        assertEquals("P1056 boost+05 fuel+10 timing-02", BleConnection.getLastSettingsItemContent());
        assertTrue(App.get().isActivateDashboard());
        waitForCommand("Reset");
        // The three adjustments +05 +10 -02 match the boost, fuel and timing values in the file
        // content, which follows them in full.
        assertEquals("Configure 000000000000042 0001056 +05 +10 -02 P1056 boost+05 fuel+10 timing-02", chip.configuration);
        // Cleared so the second wait matches a new batch rather than the Reset left over from the
        // configure batch.
        chip.commands.clear();
        idleFor(2000);
        waitForCommand("Reset");
        assertEquals("spp", chip.mode);
        assertEquals("sport+", text(R.id.name_mode));
    }

    @Test
    public void failedConnectionKeepsTheSearchList() throws Exception {
        start();
        tap(R.id.activate);
        // Feeds every registered LE scan callback a result for an address other than
        // ChipStandIn.MAC, so the connection attempt gets no answer.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), -50, new byte[0]);
        }
        idle();
        shadowOf(list()).performItemClick(0);
        idle();
        assertTrue(dialogShown());
        // Advances past the 12-second connection limit; afterwards the dialog is closed and the
        // search list still holds its one row.
        idleFor(12000);
        assertFalse(dialogShown());
        assertTrue(screen() instanceof SearchDeviceFragment);
        assertEquals(1, list().getCount());
    }

    @Test
    public void unreachableServerWhileSelectingSaysSo() throws Exception {
        // Stopped before start so the car selection's request fails.
        server.stop();
        storeChip();
        start();
        tap(R.id.activate);
        // The request completes off the main thread, so the toast is polled for instead of being
        // checked right after the tap.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // No dialog may be left open after the failure.
        assertFalse(dialogShown());
    }

    @Test
    public void dealersListIsServed() throws Exception {
        // Calls the dealers API synchronously through the app's own Retrofit instance, which uses
        // the base URL that AppRun stored from server.
        List<Dealer> dealers = App.get().getRetrofit().create(APIDealers.class).getDealers().execute().body();
        assertEquals(2, dealers.size());
        assertEquals("Tuning Centre North", dealers.get(0).getName());
    }
}
