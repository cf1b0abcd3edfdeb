/*
 * Exercises the dashboard against ChipStandIn: turning Bluetooth on and connecting, switching
 * modes, and handling a silent chip, a destroyed screen, a replaced link, a missed connection and
 * calibration. Most tests begin on a connected dashboard through startOnDashboard and act through
 * taps or events on the chip's side. They then move the paused main looper on with idleFor, so the
 * app's 2-second resend and 12-second connection timers fire without real waiting.
 */
package ru.peldenia.tunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.peldenia.tunit.bluetooth.BleConnection;

public class DashboardTest extends AppRun {

    @Test
    public void dashboardSwitchesBluetoothOnThenConnectsAndShowsTheChip() throws Exception {
        storeChip();
        // The adapter starts off, so opening the dashboard has to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        tap(R.id.bt_home_cancel);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Delivers the adapter's STATE_ON change by hand, after which the connection completes its
        // first batch.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitForCommand("Reset");
        // The car text joins mark, model, title, hp and nm from storeChip.
        assertEquals("Audi A4 2.0 TFSI 190 hp 320 nm", text(R.id.car));
        assertEquals("stock", text(R.id.name_mode));
        assertTrue(activity.findViewById(R.id.button_stock).isSelected());
        assertEquals("mode set", text(R.id.chipStatus));
    }

    @Test
    public void modeButtonsSwitchTheChipOnceActivated() throws Exception {
        startOnDashboard();
        int[] buttons = {R.id.button_sport_plus, R.id.button_sport, R.id.button_eco, R.id.button_stock};
        // Mode codes as the chip records them, paired by index with buttons and names.
        String[] modes = {"spp", "spt", "eco", "stc"};
        String[] names = {"sport+", "sport", "eco", "stock"};
        for (int i = 0; i < buttons.length; i++) {
            chip.commands.clear();
            tap(buttons[i]);
            waitForCommand("Reset");
            assertEquals(modes[i], chip.mode);
            assertEquals(names[i], text(R.id.name_mode));
            assertTrue(activity.findViewById(buttons[i]).isSelected());
            // Lets the gauge finish its 500 ms move, since taps during the animation are ignored.
            idleFor(1000);
        }
        // With activation cleared, the eco tap sends nothing, so the chip stays on stc, the last
        // mode set.
        App.get().setActivateDashboard(false);
        tap(R.id.button_eco);
        idleFor(3000);
        assertEquals("stc", chip.mode);
    }

    @Test
    public void silentChipLosesTheConnection() throws Exception {
        startOnDashboard();
        chip.commands.clear();
        // The chip stops answering, so every command waits on the resend timer.
        chip.silent = true;
        tap(R.id.button_eco);
        // Advances 12 seconds in 2-second steps; Ping is sent five times before the link closes.
        for (int i = 0; i < 6; i++) {
            idleFor(2000);
        }
        assertNull(BleConnection.getInstance());
        // A lost link clears the mode name and the button selection.
        assertEquals("", text(R.id.name_mode));
        assertFalse(activity.findViewById(R.id.button_stock).isSelected());
        assertEquals("connecting problem", text(R.id.chipStatus));
        assertEquals(5, Collections.frequency(chip.commands, "Ping"));
        // Tapping a mode with no link opens no dialog.
        tap(R.id.button_eco);
        assertFalse(dialogShown());
    }

    @Test
    public void connectionAfterTheScreenIsGoneDoesNotCrash() throws Exception {
        storeChip();
        start();
        tap(R.id.bt_home_cancel);
        // Destroys the activity while the connection is still under way; the link finishing
        // afterwards must not crash.
        controller.pause().stop().destroy();
        // Cleared so stop does not destroy the activity a second time.
        controller = null;
        waitForCommand("Reset");
    }

    @Test
    public void replacedLinkStopsResendingAndStaysQuiet() throws Exception {
        startOnDashboard();
        // The first command goes unanswered, then the chip answers again for the new link.
        chip.silent = true;
        tap(R.id.button_eco);
        chip.silent = false;
        chip.commands.clear();
        // A fresh STATE_ON broadcast replaces the pending link with a new one.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitForCommand("Reset");
        idleFor(12000);
        // Only one Ping in 12 more seconds shows the old link stopped resending, and no error
        // replaced "mode set".
        assertEquals(1, Collections.frequency(chip.commands, "Ping"));
        assertEquals("mode set", text(R.id.chipStatus));
    }

    @Test
    public void noConnectionWithin12SecondsIsLost() throws Exception {
        storeChip();
        // An address other than ChipStandIn.MAC, so no connection is ever made.
        BleConnection.setLastMac("00:11:22:33:44:66");
        start();
        tap(R.id.bt_home_cancel);
        // At 11.9 s the status is still blank; 100 ms later the 12-second limit has closed the
        // link.
        idleFor(11900);
        assertEquals("", text(R.id.chipStatus));
        idleFor(100);
        assertNull(BleConnection.getInstance());
        assertEquals("connecting problem", text(R.id.chipStatus));
    }

    @Test
    public void calibrationShowsProgressThenClosesAndReadsStatus() throws Exception {
        startOnDashboard();
        chip.commands.clear();
        // false lets calibration finish; the interrupted case below passes true.
        chip.calibrate(false);
        idleFor(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // After 500 ms both the bar and the text show 30 percent.
        assertEquals(30, ((ProgressBar) dialog.findViewById(R.id.pb_calibrating)).getProgress());
        assertEquals("calibrating 30%", ((TextView) dialog.findViewById(R.id.tv_progress_description)).getText().toString());
        idleFor(1000);
        // The dialog closes by itself, after which the app reads the status again.
        assertFalse(dialog.isShowing());
        waitForCommand("Reset");
        assertTrue(chip.commands.contains("Get Status"));
    }

    @Test
    public void interruptedCalibrationClosesTheLinkWithAnError() throws Exception {
        startOnDashboard();
        chip.calibrate(true);
        // An interruption closes both the dialog and the link, and the dashboard shows the error.
        idleFor(1000);
        assertFalse(dialogShown());
        assertNull(BleConnection.getInstance());
        assertEquals("connecting problem", text(R.id.chipStatus));
    }
}
