/*
 * Checks BleConnection's command protocol against ChipStandIn, which records every command it
 * receives and can be set to reply with garbled or failing answers. Most tests reach a connected
 * dashboard, clear the record and issue one command. They then wait for the closing Reset before
 * checking order, chunking, resends and the values parsed from replies. The last test parses a
 * status line directly, without any link.
 */
package ru.peldenia.tunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.bluetooth.DeviceStatus;
import ru.peldenia.tunit.stubs.ChipStandIn;

/**
 * The rules of BleConnection's protocol, against the chip stand-in.
 */
public class ChipProtocolTest extends AppRun {

    @Test
    public void batchStartsWithPingAndAuthAndEndsWithReset() throws Exception {
        startOnDashboard();
        // Cleared so only the batch triggered below is checked, not the one sent on connecting.
        chip.commands.clear();
        BleConnection.getInstance().commandSetMode("spt", null);
        waitForCommand("Reset");
        // Each batch wraps the actual command between Ping and Auth at the start and the three
        // status queries and Reset at the end.
        assertEquals(Arrays.asList("Ping", "Auth OEM_PASSWORD_PLACEHOLDER", "Set Mode spt", "Get DevId", "Get Status",
                "Get FWMode", "Reset"), chip.commands);
    }

    @Test
    public void longCommandsGoIn20CharacterPiecesAndSplitRepliesAreJoined() throws Exception {
        startOnDashboard();
        BleConnection.getInstance().commandConfigure("000000000000042", "0001056", "+05", "+10", "-02", "P1056 boost+05 fuel+10");
        waitForCommand("Reset");
        assertEquals("Configure 000000000000042 0001056 +05 +10 -02 P1056 boost+05 fuel+10", chip.configuration);
        // The longest single write was 20 characters, yet the chip still received the joined
        // configuration whole.
        assertEquals(20, chip.longestWrite);
        // "ID 00:11:22:33:44:55\0" comes in two notifications
        assertEquals("ID " + ChipStandIn.MAC, BleConnection.getInstance().getDeviceId());
    }

    @Test
    public void unknownCommandIsResent() throws Exception {
        startOnDashboard();
        chip.commands.clear();
        // With one garbled exchange, Ping is sent twice before Auth follows, and the mode is still
        // set.
        chip.garbled = 1;
        BleConnection.getInstance().commandSetMode("eco", null);
        waitForCommand("Reset");
        assertEquals(Arrays.asList("Ping", "Ping", "Auth OEM_PASSWORD_PLACEHOLDER"), chip.commands.subList(0, 3));
        assertEquals("eco", chip.mode);
    }

    @Test
    public void wrongReplyIsResentFiveTimesThenTheLinkClosesWithAnError() throws Exception {
        // Built with a different password, so every Auth attempt is refused.
        chip = new ChipStandIn("RSchip", "another password");
        storeChip();
        start();
        tap(R.id.bt_home_cancel);
        // The link clears its static instance when it closes, and that is the signal waited for.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BleConnection.getInstance() == null;
            }
        });
        // Auth is tried five times in all, then the link closes and the dashboard reports the
        // problem.
        assertEquals(5, Collections.frequency(chip.commands, "Auth OEM_PASSWORD_PLACEHOLDER"));
        assertEquals("connecting problem", text(R.id.chipStatus));
    }

    @Test
    public void fwModeReplySetsActivationMode() throws Exception {
        // Set before connecting so the first batch's Get FWMode reply carries B.
        chip.fwMode = "B";
        startOnDashboard();
        assertEquals("B", BleConnection.getInstance().getDeviceStatus().getFWMode());
        // Reply B maps to activation mode 1.
        assertEquals(1, App.get().getActivationMode());
    }

    @Test
    public void statusReplyIsParsed() {
        DeviceStatus status = new DeviceStatus();
        // The status reply gives the mode, then a version split at the dot, and ends with a NUL;
        // 9.39 gives version 9 and subversion 39.
        status.parseStatus("Status eco 9.39\0");
        assertEquals("eco", status.getMode());
        assertEquals("9", status.getSoftwareVersion());
        assertEquals("39", status.getSoftwareSubversion());
    }
}
