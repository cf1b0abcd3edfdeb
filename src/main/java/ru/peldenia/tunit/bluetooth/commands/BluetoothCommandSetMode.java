/*
 * Puts the given mode name after "Set Mode", between a leading newline and a trailing NUL, and
 * tags the command COMMAND_SET_MODE.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandSetMode extends BluetoothCommand {

    private String mode;

    /**
     * mode: "spp", "spt", "stc" or "eco".
     */
    public BluetoothCommandSetMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String getCommand() {
        return "\nSet Mode " + mode + "\0";
    }

    @Override
    public int getCode() {
        return COMMAND_SET_MODE;
    }
}
