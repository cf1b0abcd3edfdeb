/*
 * The fixed Get DevId request, framed by a newline and a NUL, tagged COMMAND_GET_DEVICE_ID.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandGetDevId extends BluetoothCommand {

    @Override
    public String getCommand() {
        return "\nGet DevId\0";
    }

    @Override
    public int getCode() {
        return COMMAND_GET_DEVICE_ID;
    }
}
