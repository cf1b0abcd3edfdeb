package ru.peldenia.tunit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * STAND-IN for the tuning chip, a Bluetooth LE device these machines lack; not its firmware.
 * Reached through Robolectric's Bluetooth shadows: a scan finds it, it accepts the GATT connection
 * with service 0000ffe0, characteristic 0000ffe1 and descriptor 2902, joins what the app writes up
 * to "\0" and answers from its own state in notifications of at most 20 characters ending with
 * "\0". A configure restarts it and calibrates ("Cal NN%" up to "Cal 100%").
 */
public class ChipStandIn {

    public static final String MAC = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Every command received, without "\n" and "\0".
    public final List<String> commands = new ArrayList<>();
    public final Map<String, String> fineTune = new HashMap<>();
    public String mode = "stc";
    public String fwMode = "A";
    public String version = "10.41";
    public String configuration;
    public int longestWrite;
    // A silent chip answers nothing; a garbled command is answered "unknown command".
    public boolean silent;
    public int garbled;

    private final String password;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private String received = "";

    public ChipStandIn(String name, String password) {
        this.password = password;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /**
     * Answers the scans the app is running.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /**
     * Restarts (the link reconnects), then calibrates, every 500 ms a step.
     */
    public void calibrate(boolean interrupted) {
        restart();
        String[] steps = interrupted ? new String[]{"Cal 30%", "Cal interrupted"} : new String[]{"Cal 30%", "Cal 60%", "Cal 100%"};
        for (int i = 0; i < steps.length; i++) {
            final String step = steps[i];
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyApp(step);
                }
            }, 500L * (i + 1));
        }
    }

    private void accept(final BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic newCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        newCharacteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(newCharacteristic);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(newCharacteristic);
        // The link comes up a moment later, as a real one does.
        main.post(new Runnable() {
            @Override
            public void run() {
                gatt = newGatt;
                characteristic = newCharacteristic;
                app = shadowOf(newGatt).getGattCallback();
                received = "";
                shadowOf(newGatt).setGattCallback(new Peripheral());
                restart();
            }
        });
    }

    private void restart() {
        shadowOf(gatt).notifyConnection(MAC);
    }

    /**
     * Sits between the shadow and the app's callback to see every write.
     */
    private class Peripheral extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c.getStringValue(0));
            app.onCharacteristicWrite(g, c, status);
        }
    }

    // Writes may come from the app's background thread.
    private synchronized void written(String piece) {
        longestWrite = Math.max(longestWrite, piece.length());
        received += piece;
        int end = received.indexOf('\0');
        if (end < 0) {
            return;
        }
        String command = received.substring(0, end).trim();
        received = received.substring(end + 1);
        commands.add(command);
        if (silent) {
            return;
        }
        if (garbled > 0) {
            garbled--;
            notifyApp("unknown command");
        } else {
            notifyApp(answer(command));
        }
    }

    private String answer(String command) {
        String[] words = command.split(" ");
        switch (words[0]) {
            case "Ping":
            case "Reset":
            case "Prepare":
                return "OK";
            case "Auth":
                return command.equals("Auth " + password) ? "OEM authorized" : "access denied";
            case "Restore":
                configuration = null;
                return "OK";
            case "Configure":
                configuration = command;
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        calibrate(false);
                    }
                }, 1000);
                return "OK";
            case "Get":
                if (words[1].equals("Status")) {
                    return "Status " + mode + " " + version;
                } else if (words[1].equals("FWMode")) {
                    return "FW mode (" + fwMode + ")";
                } else if (words[1].equals("DevId")) {
                    return "ID " + MAC;
                }
                return "unknown command";
            case "Set":
            case "Load":
                if (words[1].equals("Mode")) {
                    mode = words[2];
                } else if (words[1].equals("FWMode")) {
                    fwMode = words[2];
                } else {
                    fineTune.put(words[1], words[2]);
                }
                return "OK";
            default:
                return "unknown command";
        }
    }

    /**
     * Sends the text and "\0" to the app in pieces of at most 20 characters.
     */
    private void notifyApp(String reply) {
        String rest = reply + "\0";
        while (!rest.isEmpty()) {
            final String piece = rest.substring(0, Math.min(20, rest.length()));
            rest = rest.substring(piece.length());
            main.post(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(piece);
                    app.onCharacteristicChanged(gatt, characteristic);
                }
            });
        }
    }
}
