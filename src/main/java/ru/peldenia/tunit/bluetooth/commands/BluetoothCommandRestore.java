/*
 * The fixed Restore request, framed by a newline and a NUL, tagged COMMAND_RESTORE.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandRestore extends BluetoothCommand {

    @Override
    public String getCommand() {
        return "\nRestore\0";
    }

    @Override
    public int getCode() {
        return COMMAND_RESTORE;
    }
}
