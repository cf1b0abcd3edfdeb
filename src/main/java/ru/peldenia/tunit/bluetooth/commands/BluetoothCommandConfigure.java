/*
 * Builds the Configure text once, in the constructor: id, program version, three parameters and
 * program, joined by single spaces between a newline and a NUL.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandConfigure extends BluetoothCommand {

    private String command;

    /**
     * modificationId has 15 digits and progrVersion 7 characters; the program text follows the
     * three parameters.
     */
    public BluetoothCommandConfigure(String modificationId, String progrVersion, String param1, String param2, String param3, String program) {
        // String concatenation turns a null argument into the text "null".
        command = "\nConfigure " + modificationId + " " + progrVersion + " " + param1 + " " + param2 + " " + param3 + " " + program + "\0";
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public int getCode() {
        return COMMAND_CONFIGURE;
    }
}
