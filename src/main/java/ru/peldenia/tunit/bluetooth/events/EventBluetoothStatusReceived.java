/*
 * Empty marker class whose type alone signals the event.
 */
package ru.peldenia.tunit.bluetooth.events;

public class EventBluetoothStatusReceived {
}
