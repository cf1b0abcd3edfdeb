/*
 * The fixed Ping request, framed by a newline and a NUL, tagged COMMAND_PING.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandPing extends BluetoothCommand {

    @Override
    public String getCommand() {
        return "\nPing\0";
    }

    @Override
    public int getCode() {
        return COMMAND_PING;
    }
}
