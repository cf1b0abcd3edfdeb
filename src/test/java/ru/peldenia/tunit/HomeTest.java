/*
 * Checks the home screen's buttons and the menu on a freshly started MainActivity: where activate,
 * find, support, demo and cancel lead, and that the toolbar button opens the drawer whose settings
 * entry reaches service tools. Tests that need a paired chip call storeChip before start, because
 * the home screen reads that state when it is built. The demo test also fixes the dashboard's
 * timing: a mode change shows only after the gauge's 500 ms animation, and taps made during it are
 * ignored.
 */
package ru.peldenia.tunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;

import ru.peldenia.tunit.ui.fragments.DashboardFragment;
import ru.peldenia.tunit.ui.fragments.HomeFragment;
import ru.peldenia.tunit.ui.fragments.SearchDeviceFragment;
import ru.peldenia.tunit.ui.fragments.SelectCarFragment;
import ru.peldenia.tunit.ui.fragments.ServiceToolsFragment;
import ru.peldenia.tunit.ui.fragments.SupportFragment;
import ru.peldenia.tunit.views.CircleGradient;

public class HomeTest extends AppRun {

    @Test
    public void startShowsHomeWithToolbarAndMenu() {
        start();
        assertTrue(screen() instanceof HomeFragment);
        assertTrue(activity.findViewById(R.id.activate).isShown());
        // Without a stored chip, cancel is INVISIBLE rather than GONE, so it still takes up its
        // space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bt_home_cancel).getVisibility());
        assertTrue(activity.findViewById(R.id.menu_button).isShown());
    }

    @Test
    public void activateWithoutStoredDeviceOpensDeviceSearch() {
        start();
        tap(R.id.activate);
        assertTrue(screen() instanceof SearchDeviceFragment);
    }

    @Test
    public void activateWithStoredDeviceSelectsCarFromStageZero() {
        storeChip();
        // A leftover stage 2 has to go back to 0 when activation starts over.
        App.get().setSelectionStage(2);
        start();
        tap(R.id.activate);
        assertTrue(screen() instanceof SelectCarFragment);
        assertEquals("select car", text(R.id.title));
        assertEquals(0, App.get().getSelectionStage());
    }

    @Test
    public void findOpensEmailChooserToTheDealerAddress() {
        start();
        tap(R.id.find);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual email intent as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + activity.getString(R.string.email_dealer), email.getDataString());
        assertEquals(activity.getString(R.string.subject_dealer), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void supportOpensTheSupportScreen() {
        start();
        tap(R.id.support);
        assertTrue(screen() instanceof SupportFragment);
    }

    @Test
    public void demoShowsTheDashboardAndSwitchesModesWithoutDevice() {
        start();
        tap(R.id.demo);
        assertTrue(App.get().isDemo());
        assertTrue(screen() instanceof DashboardFragment);
        // Demo mode needs no chip: the car text is fixed and the demo menu entry is shown.
        assertEquals("Demo car", text(R.id.car));
        assertEquals("stock", text(R.id.name_mode));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_demo).getVisibility());
        // Lets the gauge's first animation finish so the tap below is not ignored.
        idleFor(1000);
        tap(R.id.button_eco);
        // At 499 ms the name still reads stock; runOneTask then runs the next task, which updates
        // it.
        idleFor(499);
        assertEquals("stock", text(R.id.name_mode));
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("eco", text(R.id.name_mode));
        assertTrue(activity.findViewById(R.id.button_eco).isSelected());
        // ignored while the gauge moves
        assertTrue(((CircleGradient) activity.findViewById(R.id.dashboard)).isAnimating());
        // Clicked without idling while the gauge is still moving, so this tap changes nothing.
        activity.findViewById(R.id.button_sport).performClick();
        idleFor(1000);
        assertEquals("eco", text(R.id.name_mode));
    }

    @Test
    public void cancelShowsWithStoredDeviceAndReturnsToDashboard() {
        storeChip();
        // The adapter is switched off; the test checks only which screen cancel opens.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_home_cancel).getVisibility());
        tap(R.id.bt_home_cancel);
        assertTrue(screen() instanceof DashboardFragment);
    }

    @Test
    public void menuOpensFromToolbarAndReachesServiceTools() {
        start();
        tap(R.id.menu_button);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer is attached at the start edge.
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        tap(R.id.menu_settings);
        // menu_settings is the fourth drawer entry, index 3, and it lands on ServiceToolsFragment
        // titled settings.
        assertTrue(screen() instanceof ServiceToolsFragment);
        assertEquals("settings", text(R.id.title));
    }
}
