/*
 * Keeps one Bluetooth LE link to a chip and runs a text command protocol over a single GATT
 * characteristic. The constructor replaces any previous connection and starts connecting. Service
 * discovery, the notification descriptor write and a 4 s pause then lead to a first status
 * request. Public command methods append to a queue. The first addition to an empty queue sends a
 * ping, and an auth command runs ahead of the queued ones. Each complete reply seen in the GATT
 * callback dispatches the next command, ending with a reset. Static helpers keep the last device
 * and settings in shared preferences.
 */
package ru.peldenia.tunit.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import ru.peldenia.tunit.App;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommand;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandAuth;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandConfigure;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandGetDevId;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandGetFWMode;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandGetStatus;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandPing;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandPrepareConfig;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandReset;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandRestore;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandSetFWMode;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandSetFineTune;
import ru.peldenia.tunit.bluetooth.commands.BluetoothCommandSetMode;
import ru.peldenia.tunit.bluetooth.events.EventBluetoothStatusReceived;
import ru.peldenia.tunit.bluetooth.events.calibrating.EventBluetoothCalibratingCompleted;
import ru.peldenia.tunit.bluetooth.events.calibrating.EventBluetoothCalibratingInterrupted;
import ru.peldenia.tunit.bluetooth.events.calibrating.EventBluetoothCalibratingProgress;
import ru.peldenia.tunit.bluetooth.events.errors.EventBluetoothErrorConnectionLost;
import ru.peldenia.tunit.models.ModificationItem;
import ru.peldenia.tunit.models.Settings;
import ru.peldenia.tunit.utils.LoggingHelper;

public class BleConnection {

    private static final String BLUETOOTH_LAST_CONNECTED_MAC = "last_bluetooth_device_mac";
    private static final String BLUETOOTH_LAST_CONNECTED_NAME = "last_bluetooth_device_name";
    private static final String BLUETOOTH_LAST_CONNECTED_SETTING_ITEM = "last_bluetooth_device_settings_item";
    private static final String BLUETOOTH_LAST_CONNECTED_SETTING_CONTENT = "last_bluetooth_device_settings_content";

    /**
     * Latest constructed connection; timers, threads and close compare against it, so work left
     * over from a replaced connection does nothing.
     */
    private static BleConnection instance;
    private String tag = "BleConnection";
    private String name;
    private String deviceId = "";
    // 0 - inactive, 1 - connecting, 2 - connected
    private int currStatus = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothDevice bluetoothDevice;
    private Handler timeoutHandler;
    /**
     * Commands waiting to be sent; the head is removed each time a complete reply for the current
     * command arrives.
     */
    private ArrayList<BluetoothCommand> commandQueue = new ArrayList<>();
    /**
     * Command whose reply is awaited; the retry runnable and reply handling key on it, and a reset
     * reply sets it to null to end the session.
     */
    private BluetoothCommand currCommand = null;
    private BluetoothGatt bleGatt;
    private BluetoothGattCharacteristic gattCharacteristic;
    /**
     * Set by onCharacteristicWrite and cleared before each chunk write, which paces the chunk loop
     * in writeCommandToBle.
     */
    private boolean readyToWrite = true;
    private DeviceStatus deviceStatus = new DeviceStatus();
    /**
     * True while calibration progress replies arrive; it stops the delayed first status request
     * from starting.
     */
    private boolean calibrating = false;

    /**
     * Closes any current connection without posting an event, then connects with autoConnect true.
     * A null device name leaves name null, and an empty name becomes "RSchip".
     */
    public BleConnection(BluetoothDevice device, BluetoothConnectionInterface anotherConnectionCallback) {
        if (getInstance() != null) {
            getInstance().close(false);
        }
        connectionCallback = anotherConnectionCallback;
        if (device.getName() != null) {
            if (!device.getName().isEmpty()) {
                this.name = device.getName();
            } else {
                this.name = "RSchip";
            }
        }
        this.tag += " " + device.getName();
        bluetoothDevice = device;
        instance = this;
        currStatus = BluetoothProfile.STATE_CONNECTING;
        bleGatt = bluetoothDevice.connectGatt(App.get(), true, gattCallback);
        // A Handler created this way binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one; the retry timers in writeCommandToBle also post here.
        timeoutHandler = new Handler();

        // After 12 s, a connection that is still current but never marked connected is closed with
        // a connection-lost event.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(instance == BleConnection.this && getCurrStatus() != BluetoothProfile.STATE_CONNECTED) {
                    close(true);
                }
            }
        }, 12000);
    }

    public static String getLastMac() {
        return App.get().getPreferences().getString(BLUETOOTH_LAST_CONNECTED_MAC, "");
    }

    public static void setLastMac(String value) {
        // commit writes synchronously, so the value is stored before the method returns.
        SharedPreferences.Editor editor = App.get().getPreferences().edit();
        editor.putString(BLUETOOTH_LAST_CONNECTED_MAC, value);
        editor.commit();
    }

    public static String getLastName() {
        return App.get().getPreferences().getString(BLUETOOTH_LAST_CONNECTED_NAME, "");
    }

    public static void setLastName(String value) {
        SharedPreferences.Editor editor = App.get().getPreferences().edit();
        editor.putString(BLUETOOTH_LAST_CONNECTED_NAME, value);
        editor.commit();
    }

    /**
     * Returns the item parsed from the built-in default JSON when nothing has been saved yet.
     */
    public static Settings.Item getLastSettingsItem() {
        Gson gson = new Gson();
        return gson.fromJson(App.get().getPreferences().getString(BLUETOOTH_LAST_CONNECTED_SETTING_ITEM, "{\"param1\":\"+00\",\"param2\":\"+00\",\"param3\":\"+00\",\"title\":\"0001056\",\"file_url\":\"/media/files/1056.txt\"}"), Settings.Item.class);
    }

    public static void setLastSettingsItem(Settings.Item value) {
        SharedPreferences.Editor editor = App.get().getPreferences().edit();
        Gson gson = new Gson();
        String json = gson.toJson(value);
        editor.putString(BLUETOOTH_LAST_CONNECTED_SETTING_ITEM, json);
        editor.commit();
    }

    public static BleConnection getInstance() {
        return instance;
    }

    public static String getLastSettingsItemContent() {
        return App.get().getPreferences().getString(BLUETOOTH_LAST_CONNECTED_SETTING_CONTENT, "");
    }

    public static void setLastSettingsItemContent(String value) {
        SharedPreferences.Editor editor = App.get().getPreferences().edit();
        editor.putString(BLUETOOTH_LAST_CONNECTED_SETTING_CONTENT, value);
        editor.commit();
    }

    /**
     * Clears the saved device and program, and stores the default item again rather than removing
     * its key.
     */
    public static void reset() {
        setLastMac("");
        setLastName("");
        setLastSettingsItemContent("");
        Gson gson = new Gson();
        setLastSettingsItem(gson.fromJson("{\"param1\":\"+00\",\"param2\":\"+00\",\"param3\":\"+00\",\"title\":\"0001056\",\"file_url\":\"/media/files/1056.txt\"}", Settings.Item.class));
    }

    public int getCurrStatus() {
        return currStatus;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * Queues device id, status and firmware mode in that order. Only the last one gets the
     * callback, so it runs after all three have replied. Example on an idle link: the queue
     * becomes auth, device id, status, firmware mode, while a ping goes out first.
     */
    public void getStatus(BleCallback statusCallback) {
        addCommandToQueue(new BluetoothCommandGetDevId(), null);
        addCommandToQueue(new BluetoothCommandGetStatus(), null);
        addCommandToQueue(new BluetoothCommandGetFWMode(), statusCallback);
    }

    /**
     * The callback is kept on the command and called with the full reply in
     * onCharacteristicChanged.
     */
    private void addCommandToQueue(BluetoothCommand command, BleCallback callback) {
        commandQueue.add(command);
        command.callback = callback;
        // first command in the queue starts a new session: ping, then authorize
        if (commandQueue.size() == 1) {
            // Auth goes to index 0 so it is sent right after the ping succeeds, before the command
            // just added.
            commandQueue.add(0, new BluetoothCommandAuth("OEM_PASSWORD_PLACEHOLDER"));
            // The ping is written directly rather than queued; its reply dequeues the auth
            // command.
            writeCommandToBle(new BluetoothCommandPing());
        }
    }

    /**
     * Queues the mode change followed by a status refresh with no callback.
     */
    public void commandSetFWMode(String FWMode) {
        addCommandToQueue(new BluetoothCommandSetFWMode(FWMode), null);
        getStatus(null);
    }

    /**
     * Each command object gets at most 5 attempts. Every attempt arms a 2 s resend that fires only
     * if that command is still current and this instance is still the open link. A sixth attempt
     * clears the queue and closes with an event.
     */
    private void writeCommandToBle(final BluetoothCommand bleCommand) {
        // A null command is ignored.
        if (bleCommand != null) {
            currCommand = bleCommand;
            if (currCommand.retryCount < 5) {
                // The retry count lives on the command object. Every resend of the same object
                // shares the limit of five, including resends caused by a wrong auth or ping
                // reply.
                currCommand.retryCount++;
                // Each attempt schedules its own resend; older runnables do nothing once a reply
                // moves currCommand to another object.
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(instance == BleConnection.this && currCommand == bleCommand) {
                            writeCommandToBle(bleCommand);
                        }
                    }
                }, 2000L);
                bleCommand.writeSuccessful = BluetoothCommand.WRITE_STARTED;
                String command = bleCommand.getCommand();

                // the characteristic takes at most 20 bytes per write
                readyToWrite = true;
                // Waits in 1 ms sleeps, up to 300 per chunk, for onCharacteristicWrite to set
                // readyToWrite; when that budget runs out the next chunk is written anyway. The
                // calling thread blocks meanwhile. Example: a 45-character command goes out as 20,
                // 20 and 5 characters, and the last chunk leaves the loop through break.
                int timeout = 300;
                while (!command.isEmpty()) {
                    if (!readyToWrite && timeout > 0) {
                        try {
                            Thread.sleep(1);
                            timeout--;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        timeout = 300;
                        // Cleared before the write, so the next chunk waits for this write's
                        // callback.
                        readyToWrite = false;
                        if (command.length() <= 20) {
                            gattCharacteristic.setValue(command);
                            bleGatt.writeCharacteristic(gattCharacteristic);
                            break;
                        } else {
                            gattCharacteristic.setValue(command.substring(0, 20));
                            command = command.substring(20);
                            bleGatt.writeCharacteristic(gattCharacteristic);
                        }
                    }
                }
            } else {
                currCommand = null;
                commandQueue.clear();
                close(true);
            }
        }
    }

    /**
     * Queues a restore, then reconfigures with the last saved settings item and program text for
     * the app's current modification.
     */
    public void commandReconfigure() {
        Settings.Item item = getLastSettingsItem();
        addCommandToQueue(new BluetoothCommandRestore(), null);
        commandConfigure(App.get().getModification(), item, getLastSettingsItemContent());
    }

    /**
     * Configures the chip for the modification with the settings item and its program.
     */
    public void commandConfigure(ModificationItem modification, Settings.Item item, String program) {
        // Keeps the last 7 characters of the zero-padded title. Title "42" gives
        // "000000042".substring(2) = "0000042"; longer titles are cut to their last 7 characters.
        String idSettings = ("0000000" + item.getTitle()).substring(item.getTitle().length());
        // The modification id is zero-padded to 15 digits, e.g. 123 becomes "000000000000123".
        commandConfigure(String.format(Locale.getDefault(), "%015d", modification.getId()),
                idSettings,
                item.getParam1(),
                item.getParam2(),
                item.getParam3(),
                program);
    }

    /**
     * Of the status group, only the trailing firmware-mode command gets statusCallback.
     */
    public void commandSetMode(String mode, BleCallback statusCallback) {
        addCommandToQueue(new BluetoothCommandSetMode(mode), null);
        getStatus(statusCallback);
    }

    private void prepareConfig() {
        addCommandToQueue(new BluetoothCommandPrepareConfig(), null);
    }

    /**
     * Queue order is prepare, configure and set mode to spp. Two status groups follow, one from
     * commandSetMode and one here, each with device id, status and firmware mode.
     */
    public void commandConfigure(String modificationId, String progrVersion, String param1, String param2, String param3, String program) {
        prepareConfig();
        addCommandToQueue(new BluetoothCommandConfigure(modificationId, progrVersion, param1, param2, param3, program), null);
        commandSetMode("spp", null);
        getStatus(null);
    }

    /**
     * Sends the same value with indices 0, 1 and 2, then refreshes status; statusCallback fires
     * after the firmware-mode reply.
     */
    public void commandSetFineTune(int value, BleCallback statusCallback) {
        addCommandToQueue(new BluetoothCommandSetFineTune(0, value), null);
        addCommandToQueue(new BluetoothCommandSetFineTune(1, value), null);
        addCommandToQueue(new BluetoothCommandSetFineTune(2, value), null);
        getStatus(statusCallback);
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Accumulates notification chunks across callbacks until a reply containing the '\0'
        // terminator is complete.
        String response = "";

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LoggingHelper.getInstance().appendLog("onConnectionStateChange  " + status + " " + newState);
            // Discovery starts only on a successful change to the connected state.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    gatt.discoverServices();
                }
            }
            // Runs on every state change, so the connected state is set only later, by the delayed
            // status request or by a calibration completion.
            currStatus = BluetoothProfile.STATE_DISCONNECTED;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LoggingHelper.getInstance().appendLog("onServicesDiscovered " + status);
            // we have ble services
            BluetoothGattService gattService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            // gattCharacteristic is first set here; writeCommandToBle uses it, so commands can go
            // out only after discovery.
            gattCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
            // Enabling notification locally is not enough. The descriptor write below asks the
            // device itself to notify, and its completion arrives in onDescriptorWrite.
            gatt.setCharacteristicNotification(gattCharacteristic, true);
            // Standard Client Characteristic Configuration descriptor UUID.
            UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(uuid);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LoggingHelper.getInstance().appendLog("onCharacteristicRead " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LoggingHelper.getInstance().appendLog("onCharacteristicWrite " + status + " " + characteristic.getStringValue(0));
            // Releases the chunk loop in writeCommandToBle to send the next 20-character piece.
            readyToWrite = true;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LoggingHelper.getInstance().appendLog("onCharacteristicChanged " + characteristic.getStringValue(0));
            // a full response ends with '\0'
            if (response.contains("\0")) {
                response = "";
            }
            String resp = characteristic.getStringValue(0);
            response += resp;
            if (response.contains("\0")) {
                LoggingHelper.getInstance().appendLog("received: " + response);
                // Calibration messages take over command flow: the queue is cleared whatever
                // command was pending.
                if (response.contains("Cal")) {
                    commandQueue.clear();
                    Object event;
                    if (response.contains("%") && !response.contains("100%")) {
                        // Takes the text between the first space and the '%', so "Cal 42%" gives
                        // 42. A 100% reply falls through to the completed branch.
                        String strValue = response.substring(response.indexOf(" ") + 1, response.indexOf("%"));
                        event = new EventBluetoothCalibratingProgress(Integer.valueOf(strValue));
                        calibrating = true;
                    } else if (response.toLowerCase().contains("interrupted")) {
                        calibrating = false;
                        event = new EventBluetoothCalibratingInterrupted();
                        // An interrupted calibration ends the connection with a connection-lost
                        // event.
                        close(true);
                    } else {
                        event = new EventBluetoothCalibratingCompleted();
                        calibrating = false;
                        // Marks the link connected and requests status only if it was not marked
                        // already. This covers the case where onDescriptorWrite skipped its
                        // request because calibrating was true.
                        if (currStatus != BluetoothProfile.STATE_CONNECTED) {
                            currStatus = BluetoothProfile.STATE_CONNECTED;
                            getStatus(null);
                        }
                    }
                    EventBus.getDefault().post(event);
                } else {
                    // Replies that arrive after the reset reply cleared currCommand are ignored.
                    if (currCommand == null) {
                        return;
                    }
                    // Checks only the last chunk, not the whole buffer, and resends the same
                    // command, using one of its five attempts.
                    if (resp.contains("unknown command")) {
                        writeCommandToBle(currCommand);
                    } else {
                        switch (currCommand.getCode()) {
                            case BluetoothCommand.COMMAND_AUTH:
                                // Any other auth reply resends auth, and the return skips
                                // dequeuing the next command.
                                if (!response.contains("OEM authorized")) {
                                    writeCommandToBle(currCommand);
                                    return;
                                }
                                break;
                            case BluetoothCommand.COMMAND_PING:
                                if (!response.contains("OK")) {
                                    writeCommandToBle(currCommand);
                                    return;
                                }
                                break;
                            // Reset ends the session: no callback runs and nothing more is
                            // dequeued.
                            case BluetoothCommand.COMMAND_RESET:
                                currCommand = null;
                                return;
                            case BluetoothCommand.COMMAND_GET_STATUS:
                                deviceStatus.parseStatus(response);
                                break;
                            case BluetoothCommand.COMMAND_GETFWMODE:
                                // Takes the third space-separated token and, if it has two or more
                                // characters, its second character; a token "(b)" gives "B".
                                String mode = response.split(" ")[2];
                                if(mode.length() >= 2) {
                                    mode = mode.substring(1, 2);
                                }
                                deviceStatus.setFWMode(mode.toUpperCase());
                                // The firmware-mode reply completes the first connection. The
                                // listener is told once and then cleared, so a later close does
                                // not report a failure.
                                if (connectionCallback != null) {
                                    connectionCallback.connectionSuccess();
                                    connectionCallback = null;
                                }

                                // Activation mode is 0 when the mode contains A, 1 for B and 2
                                // otherwise; A is checked first.
                                if(deviceStatus.getFWMode().contains("A")) {
                                    App.get().setActivationMode(0);
                                } else if(deviceStatus.getFWMode().contains("B")) {
                                    App.get().setActivationMode(1);
                                } else {
                                    App.get().setActivationMode(2);
                                }
                                EventBus.getDefault().post(new EventBluetoothStatusReceived());
                                break;
                            case BluetoothCommand.COMMAND_GET_DEVICE_ID:
                                // trim also strips the trailing '\0' and any whitespace.
                                deviceId = response.trim();
                                break;
                            default:
                                break;
                        }
                        // The callback gets the whole accumulated reply, including its terminator.
                        if (currCommand.callback != null) {
                            currCommand.callback.success(response);
                        }
                        // An empty queue ends the session with a fresh reset command; otherwise
                        // the next queued command is sent.
                        if (commandQueue.isEmpty()) {
                            writeCommandToBle(new BluetoothCommandReset());
                        } else {
                            writeCommandToBle(commandQueue.remove(0));
                        }
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LoggingHelper.getInstance().appendLog("onDescriptorWrite " + status);
            // Only a successful descriptor write leads to the first status request.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //get status
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (instance == BleConnection.this && !calibrating) {
                            currStatus = BluetoothProfile.STATE_CONNECTED;
                            getStatus(null);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Listener from the constructor, cleared after connectionSuccess or in close, so it hears at
     * most one of its two methods.
     */
    private BluetoothConnectionInterface connectionCallback;

    /**
     * Only the current instance clears the singleton and reports connectionFailed, and only to a
     * listener that has not yet heard success. The GATT is closed in every case, and close errors
     * are ignored. The constructor passes false when a new connection replaces this one.
     */
    public void close(boolean andEvent) {
        if (instance == BleConnection.this) {
            instance = null;
            if (connectionCallback != null) {
                connectionCallback.connectionFailed();
            }
            connectionCallback = null;
        }
        if (bleGatt != null) {
            try {
                bleGatt.close();
            } catch (Exception e) {
            }
        }
        if (andEvent) {
            EventBus.getDefault().post(new EventBluetoothErrorConnectionLost());
        }
    }
}
