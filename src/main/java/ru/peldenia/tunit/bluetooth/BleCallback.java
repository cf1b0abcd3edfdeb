/*
 * Lets a caller receive the full reply text once its queued command is answered.
 */
package ru.peldenia.tunit.bluetooth;

public interface BleCallback {
    void success(String response);
    void error();
}
