/*
 * An immutable EventBus message; BaseFragment turns its number into the progress dialog's bar and
 * text.
 */
package ru.peldenia.tunit.bluetooth.events.calibrating;

/**
 * Carries the calibration percentage the chip reported.
 */
public class EventBluetoothCalibratingProgress {

    private int progress;

    public EventBluetoothCalibratingProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
