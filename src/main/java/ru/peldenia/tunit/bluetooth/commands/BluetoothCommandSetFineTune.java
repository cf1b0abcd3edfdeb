/*
 * Builds one fine-tune command string from a mode and a preset position. Mode 0, 1 or 2 selects
 * column 0, 1 or 2 of the offsets table, and the chosen value goes into a newline-prefixed,
 * NUL-terminated line.
 */
package ru.peldenia.tunit.bluetooth.commands;

public class BluetoothCommandSetFineTune extends BluetoothCommand {

    /**
     * Each row is a preset indexed by position. The columns hold the priority, fuel and
     * load-offset values in that order.
     */
    private static String[][] offsets = {
            {"0","0","0"},
            {"64","0","1"},
            {"128","0","1"},
            {"0","64","1"},
            {"0","128","1"},
            {"50","50","1"},
            {"110","110","1"}
    };

    private String command;

    public BluetoothCommandSetFineTune(int mode,int position){
        // Example: mode 1 with position 3 gives "\nSet Fuel 64\0". Any other mode leaves command
        // null, and a position outside 0..6 throws ArrayIndexOutOfBoundsException.
        switch(mode){
            case 0: //Priority
                command = "\nSet Priority "+offsets[position][0] +"\0";
                break;
            case 1: //Fuel
                command = "\nSet Fuel "+offsets[position][1] +"\0";
                break;
            case 2: //Load offset
                command = "\nLoad Offset "+offsets[position][2] +"\0";
                break;
        }
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public int getCode() {
        return COMMAND_SETFINETUNE;
    }
}
