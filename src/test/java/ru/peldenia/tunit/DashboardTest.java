package ru.peldenia.tunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.peldenia.tunit.ui.fragments.DashboardFragment;

public class DashboardTest extends AppRun {

    @Test
    public void dashboardConnectsAndShowsTheChipsMode() throws Exception {
        startOnDashboard();
        assertTrue(screen() instanceof DashboardFragment);
        assertEquals("stock", text(R.id.name_mode));
        assertTrue(activity.findViewById(R.id.button_stock).isSelected());
        assertEquals("mode set", text(R.id.chipStatus));
    }
}
