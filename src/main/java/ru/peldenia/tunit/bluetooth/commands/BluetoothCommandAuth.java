/*
 * Frames the password as an Auth command between a leading newline and a trailing NUL, tagged
 * COMMAND_AUTH.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandAuth extends BluetoothCommand {

    private String password;

    public BluetoothCommandAuth(String password) {
        this.password = password;
    }

    @Override
    public String getCommand() {
        return "\nAuth " + password + "\0";
    }

    @Override
    public int getCode() {
        return COMMAND_AUTH;
    }
}
