/*
 * Serves as the base for the app's Robolectric tests. Before each test it grants Bluetooth
 * permissions, enables the adapter, creates a ChipStandIn named RSchip and a ContentServerStandIn,
 * and stores the server's URL as the app's base URL. Tests launch MainActivity with start or
 * startOnDashboard and drive it with tap and text. The Bluetooth link and the network run on real
 * threads while the main looper is paused, so waitFor polls a condition and idles the looper
 * between checks. idle and idleFor only advance UI-thread work, and stop tears everything down and
 * rethrows anything a subscriber threw.
 */
package ru.peldenia.tunit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.peldenia.tunit.bluetooth.BleConnection;
import ru.peldenia.tunit.models.ModificationItem;
import ru.peldenia.tunit.stubs.ChipStandIn;
import ru.peldenia.tunit.stubs.ContentServerStandIn;

/**
 * Runs the app from MainActivity with the chip and content server stand-ins, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ChipStandIn chip;
    protected ContentServerStandIn server;
    /**
     * Latest exception thrown by a subscriber, rethrown in stop so the test fails instead of
     * passing.
     */
    private Throwable subscriberThrew;

    @Before
    public void standIns() throws Exception {
        shadowOf(App.get()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        chip = new ChipStandIn("RSchip", "OEM_PASSWORD_PLACEHOLDER");
        server = new ContentServerStandIn();
        // commit, not apply, so the URL is written synchronously before the activity starts.
        App.get().getPreferences().edit().putString(App.BASE_URL, server.getUrl()).commit();
        // Registered so onEvent receives SubscriberExceptionEvent; stop unregisters it first.
        EventBus.getDefault().register(this);
    }

    /** EventBus only logs what a screen throws here, where on a device the UI thread would crash. */
    @Subscribe
    public void onEvent(SubscriberExceptionEvent event) {
        subscriberThrew = event.throwable;
    }

    @After
    public void stop() throws Throwable {
        EventBus.getDefault().unregister(this);
        // Closes any link still open so it does not carry over into the next test through the
        // static instance.
        if (BleConnection.getInstance() != null) {
            BleConnection.getInstance().close(false);
        }
        if (controller != null) {
            // Runs the lifecycle through to destroy; skipped when a test has already destroyed the
            // activity and set controller to null.
            controller.pause().stop().destroy();
        }
        server.stop();
        if (subscriberThrew != null) {
            // Rethrown only after all cleanup, so a failing subscriber still leaves no link or
            // server running.
            throw subscriberThrew;
        }
    }

    /** A chip paired and activated before the app starts. */
    protected void storeChip() {
        // These statics and App settings stand for a finished pairing and car selection; the Home
        // cancel button and the dashboard rely on them.
        BleConnection.setLastMac(ChipStandIn.MAC);
        BleConnection.setLastName("RSchip");
        App.get().setActivateDashboard(true);
        App.get().setMark("Audi");
        App.get().setModel("A4");
        // Id 42 reappears padded in the chip's Configure line, and title, hp and nm join mark and
        // model in the dashboard's car text.
        App.get().setModification(new Gson().fromJson("{\"id\":42,\"title\":\"2.0 TFSI\",\"hp\":190,\"nm\":320}", ModificationItem.class));
    }

    protected void start() {
        // setup runs create, start, post-create, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the tasks posted during setup so the first screen is in place.
        idle();
    }

    /** Starts with a stored chip and opens the dashboard (Home › cancel), connected. */
    protected void startOnDashboard() throws Exception {
        storeChip();
        start();
        tap(R.id.bt_home_cancel);
        // Reset closes each command batch, so its arrival shows that the connection and first
        // exchange have finished.
        waitForCommand("Reset");
        // the gauge's animation
        idleFor(1000);
    }

    protected void waitForCommand(final String command) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chip.commands.contains(command);
            }
        });
    }

    protected void idle() {
        // Runs every task that is due now on the paused main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs the tasks that fall due, so
        // timeouts are reached without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds: the link's and the network's threads run in real time. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows 20 seconds of real time before failing with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // The short sleep gives the background threads time to run between looper passes.
            Thread.sleep(10);
        }
        // One more pass runs whatever the final change posted.
        idle();
    }

    protected void waitForScreen(final Class<? extends Fragment> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(screen());
            }
        });
    }

    protected boolean dialogShown() {
        // Only the latest dialog is checked, so an older dialog still open behind it goes unseen.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    protected Fragment screen() {
        // The current screen is whichever fragment sits in the content container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    protected void tap(int id) {
        tap(activity.findViewById(id));
    }

    protected void tap(View view) {
        // performClick returns true only when a click listener ran; the idle then lets its effects
        // land before the next step.
        assertTrue(view.performClick());
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
