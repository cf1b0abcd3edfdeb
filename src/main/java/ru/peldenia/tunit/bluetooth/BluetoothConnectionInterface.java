/*
 * Tells the constructor's caller whether the connection first succeeded or failed.
 */
package ru.peldenia.tunit.bluetooth;

public interface BluetoothConnectionInterface {
    void connectionSuccess();
    void connectionFailed();
}
