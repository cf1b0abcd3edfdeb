/*
 * Base for error events. Subclasses give a numeric code, meant to be one of the ERROR_ constants,
 * and a readable description.
 */
package ru.peldenia.tunit.bluetooth.events.errors;

public abstract class EventBluetoothError {

    public static final int ERROR_UNDEFINED       = 0;
    public static final int ERROR_TIMEOUT         = 1;
    public static final int ERROR_NOT_RESPONDING  = 2;
    public static final int ERROR_CONNECTION_LOST = 3;

    public abstract int getCode();

    public abstract String getDescription();

}
