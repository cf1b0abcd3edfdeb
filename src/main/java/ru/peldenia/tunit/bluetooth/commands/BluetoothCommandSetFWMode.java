/*
 * Puts the given FW mode after "Set FWMode", between a leading newline and a trailing NUL, and
 * tags the command COMMAND_SETFWMODE.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandSetFWMode extends BluetoothCommand {

    private String mode;

    /**
     * mode: "A", "B" or "C".
     */
    public BluetoothCommandSetFWMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String getCommand() {
        return "\nSet FWMode " + mode + "\0";
    }

    @Override
    public int getCode() {
        return COMMAND_SETFWMODE;
    }
}
