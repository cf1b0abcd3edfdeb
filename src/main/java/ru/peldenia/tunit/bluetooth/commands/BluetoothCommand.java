/*
 * Abstract base for a command sent over the Bluetooth link. Each subclass supplies its text
 * through getCommand and its type through getCode, which should be one of the COMMAND_ constants.
 * The public fields hold per-command state: the callback, the write outcome and a retry counter.
 */
package ru.peldenia.tunit.bluetooth.commands;

import ru.peldenia.tunit.bluetooth.BleCallback;

public abstract class BluetoothCommand {

    public static final int COMMAND_PING = 0;
    public static final int COMMAND_AUTH = 1;
    public static final int COMMAND_RESET = 2;
    public static final int COMMAND_PREPARE_CONFIG = 3;
    public static final int COMMAND_CONFIGURE = 4;
    public static final int COMMAND_GET_STATUS = 5;
    public static final int COMMAND_GET_DEVICE_ID = 6;
    public static final int COMMAND_SET_MODE = 7;
    public static final int COMMAND_RESTORE = 8;
    public static final int COMMAND_SETFWMODE = 9;
    public static final int COMMAND_GETFWMODE = 10;
    public static final int COMMAND_SETFINETUNE = 11;

    /**
     * Values for writeSuccessful. A new command starts at WRITE_PENDING, and retryCount starts at
     * zero.
     */
    public static final int WRITE_PENDING = -1;
    public static final int WRITE_STARTED = 0;
    public static final int WRITE_SUCCESFULL = 1;
    public static final int WRITE_TIMEOUT = 2;

    public BleCallback callback;
    public int writeSuccessful = WRITE_PENDING;
    public int retryCount = 0;

    public abstract String getCommand();

    public abstract int getCode();
}
