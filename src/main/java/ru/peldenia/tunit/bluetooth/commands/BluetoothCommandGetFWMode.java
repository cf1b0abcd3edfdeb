/*
 * The fixed Get FWMode request, framed by a newline and a NUL, tagged COMMAND_GETFWMODE.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandGetFWMode extends BluetoothCommand {

    @Override
    public String getCommand() {
        return "\nGet FWMode\0";
    }

    @Override
    public int getCode() {
        return COMMAND_GETFWMODE;
    }
}
