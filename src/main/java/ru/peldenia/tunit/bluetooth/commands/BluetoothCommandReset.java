/*
 * The fixed Reset request, framed by a newline and a NUL, tagged COMMAND_RESET.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandReset extends BluetoothCommand {

    @Override
    public String getCommand() {
        return "\nReset\0";
    }

    @Override
    public int getCode() {
        return COMMAND_RESET;
    }
}
