/*
 * Tests of the service tools screen, run by tapping through the live activity and checked against
 * the chip's recorded commands and state, the app's stored settings and the dialogs and lists on
 * screen. The helpers open the screen from the dashboard through the menu, read the latest alert's
 * message, open the fine-tuning dialog by its child fragment tag and read a list row's activated
 * state. Several tests clear chip.commands before acting, so later checks see only what the action
 * sent. waitForCommand("Reset") marks the point where the flow under test has reached the chip's
 * reset.
 */
package ru.peldenia.tunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.ui.fragments.CommunicationModeFragment;
import ru.peldenia.tunit.ui.fragments.HomeFragment;
import ru.peldenia.tunit.ui.fragments.ServiceToolsFragment;

public class ServiceToolsTest extends AppRun {

    private void openServiceTools() throws Exception {
        startOnDashboard();
        tap(R.id.menu_button);
        tap(R.id.menu_settings);
        // Every test that opens the screen this way fails here first if the menu path stops
        // leading to ServiceToolsFragment.
        assertTrue(screen() instanceof ServiceToolsFragment);
    }

    private String infoText() {
        // Reads only the most recently shown alert dialog, so it must be called right after the
        // tap that opened that dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private DialogFragment fineTuning() {
        tap(R.id.fine_tune);
        // Gives null if the tap added no child fragment tagged "fine_tuning", and callers
        // dereference the result directly, so they would then fail with a NullPointerException.
        return (DialogFragment) screen().getChildFragmentManager().findFragmentByTag("fine_tuning");
    }

    private boolean rowMarked(ListView list, int row) {
        // Builds a fresh row view from the adapter, passing no recycled view, so the activated
        // mark reflects the adapter's current state rather than a row already laid out.
        return list.getAdapter().getView(row, null, list).isActivated();
    }

    @Test
    public void infoShowsEachScreensHelp() throws Exception {
        startOnDashboard();
        tap(R.id.info);
        assertEquals(activity.getString(R.string.info_dashboard), infoText());
        tap(R.id.menu_button);
        tap(R.id.menu_settings);
        tap(R.id.info);
        assertEquals(activity.getString(R.string.info_service_tools), infoText());
        // The fine-tuning dialog has its own info button, looked up inside the dialog's view
        // rather than the activity's.
        tap(fineTuning().getView().findViewById(R.id.info));
        assertEquals(activity.getString(R.string.info_fine_tuning), infoText());
    }

    @Test
    public void communicationModeFollowsTheChip() throws Exception {
        openServiceTools();
        tap(R.id.communication_mode);
        assertTrue(screen() instanceof CommunicationModeFragment);
        ListView list = (ListView) screen().getView().findViewById(R.id.listView);
        assertEquals(3, list.getCount());
        assertTrue(rowMarked(list, 0));
        // Drops the commands sent while the screen opened, so the list holds only what the row
        // click sends.
        chip.commands.clear();
        shadowOf(list).performItemClick(1);
        waitForCommand("Reset");
        assertEquals("B", chip.fwMode);
        // Clicking row 1 must set fw mode "B" on the chip and activation mode 1 in the app, and
        // the mark must move from row 0 to row 1.
        assertEquals(1, App.get().getActivationMode());
        assertTrue(rowMarked(list, 1));
        assertFalse(rowMarked(list, 0));
    }

    @Test
    public void resetRestoresThenConfiguresFromTheStoredSettings() throws Exception {
        chip.version = "9.39";
        BleConnection.setLastSettingsItemContent("P1056 program");
        openServiceTools();
        chip.commands.clear();
        tap(R.id.reset);
        assertEquals(activity.getString(R.string.calibration_waiting),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_progress_description)).getText().toString());
        waitForCommand("Reset");
        // The first four commands must come in this order: ping, authorization with the chip
        // password, restore, then prepare config.
        assertEquals(Arrays.asList("Ping", "Auth OEM_PASSWORD_PLACEHOLDER", "Restore", "Prepare Config"), chip.commands.subList(0, 4));
        // The configure line ends with the stored settings item content, "P1056 program", set
        // before the screen opened.
        assertEquals("Configure 000000000000042 0001056 +00 +00 +00 P1056 program", chip.configuration);
    }

    @Test
    public void unpairForgetsTheChipAndLeavesHomeAlone() throws Exception {
        openServiceTools();
        // Demo mode is switched on just before unpairing so the next check proves that unpairing
        // turns it off.
        App.get().setDemo(true);
        tap(R.id.unpair);
        assertFalse(App.get().isDemo());
        assertNull(BleConnection.getInstance());
        assertEquals("", BleConnection.getLastMac());
        assertEquals("", BleConnection.getLastSettingsItemContent());
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bt_home_cancel).getVisibility());
        tap(R.id.menu_button);
        // After unpairing, tapping the menu button on the home screen must not open the start
        // drawer.
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void fineTuningSendsStoresAndMarksThePosition() throws Exception {
        // Storing position 3 first lets the dialog's initial mark on row 3 be checked against it.
        App.get().setPositionFineTining(3);
        openServiceTools();
        DialogFragment dialog = fineTuning();
        ListView list = (ListView) dialog.getView().findViewById(R.id.listView);
        assertEquals(7, list.getCount());
        assertTrue(rowMarked(list, 3));
        shadowOf(list).performItemClick(2);
        waitForCommand("Reset");
        Map<String, String> expected = new HashMap<>();
        expected.put("Priority", "128");
        expected.put("Fuel", "0");
        expected.put("Offset", "1");
        // Row 2 must leave exactly these three settings on the chip: Priority 128, Fuel 0 and
        // Offset 1.
        assertEquals(expected, chip.fineTune);
        assertEquals(2, App.get().getPositionFineTining());
        assertTrue(rowMarked(list, 2));
        tap(dialog.getView().findViewById(R.id.menu_button));
        // The dialog's own menu button dismisses it.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void statusWithAnUnreadableVersionKeepsServiceToolsUp() throws Exception {
        // No assertion follows the wait, so the test passes as long as the fine-tuning click still
        // reaches the chip's Reset with this version in the status reply.
        chip.version = "beta.1";
        openServiceTools();
        chip.commands.clear();
        shadowOf((ListView) fineTuning().getView().findViewById(R.id.listView)).performItemClick(2);
        waitForCommand("Reset");
    }

    @Test
    public void withoutLinkResetDoesNothingAndFineTuningReconnects() throws Exception {
        openServiceTools();
        // With the link closed, reset must show no dialog. A fine-tuning click must then create a
        // new connection, but it must neither store position 5 nor send any fine-tune setting.
        BleConnection.getInstance().close(false);
        tap(R.id.reset);
        assertFalse(dialogShown());
        DialogFragment dialog = fineTuning();
        shadowOf((ListView) dialog.getView().findViewById(R.id.listView)).performItemClick(5);
        assertNotNull(BleConnection.getInstance());
        assertEquals(0, App.get().getPositionFineTining());
        assertTrue(chip.fineTune.isEmpty());
    }
}
