/*
 * The fixed Get Status request, framed by a newline and a NUL, tagged COMMAND_GET_STATUS.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandGetStatus extends BluetoothCommand {

    @Override
    public String getCommand() {
        return "\nGet Status\0";
    }

    @Override
    public int getCode() {
        return COMMAND_GET_STATUS;
    }
}
