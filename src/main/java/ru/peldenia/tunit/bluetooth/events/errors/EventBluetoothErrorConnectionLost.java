/*
 * Error event coded ERROR_CONNECTION_LOST; BaseFragment's error handler closes the dialog and
 * shows the connecting problem.
 */
package ru.peldenia.tunit.bluetooth.events.errors;

public class EventBluetoothErrorConnectionLost extends EventBluetoothError {

    @Override
    public int getCode() {
        return ERROR_CONNECTION_LOST;
    }

    @Override
    public String getDescription() {
        return "Connection lost";
    }
}
