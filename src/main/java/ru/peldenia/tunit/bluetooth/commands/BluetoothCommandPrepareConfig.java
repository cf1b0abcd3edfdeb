/*
 * The fixed Prepare Config request, framed by a newline and a NUL, tagged COMMAND_PREPARE_CONFIG.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandPrepareConfig extends BluetoothCommand {

    @Override
    public String getCommand() {
        return "\nPrepare Config\0";
    }

    @Override
    public int getCode() {
        return COMMAND_PREPARE_CONFIG;
    }
}
