/*
 * Checks a first launch with no saved state. The DTC database exists, the demo vehicle is loaded
 * and saved, and the dashboard is built with its three pages and gear button. The device picker is
 * started.
 */
package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.brivavex.iQuad.bluetooth.DeviceListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        TunerHarness.reset();
    }

    @After
    public void tearDown() {
        TunerHarness.close(main);
    }

    @Test
    public void firstStartShowsTheDemoVehicleDashboardAndOpensThePicker() {
        main = TunerHarness.launch();
        MainActivity activity = main.get();

        assertTrue(activity.getDatabasePath("DTCDB.sqlite").exists());
        assertEquals("Demo Vehicle", MainActivity.theCurrentVehicle.name);
        String saved = activity.getSharedPreferences(MainActivity.APP_PREFS, 0).getString("current_vehicle", null);
        // The saved vehicle is a string holding the name in quotes.
        assertTrue(saved.contains("\"Demo Vehicle\""));

        ViewGroup content = activity.findViewById(android.R.id.content);
        DashboardLayout dashboard = (DashboardLayout) content.getChildAt(0);
        // The pages come in the order gauge, hybrid, digital, with the gauge page shown first.
        assertEquals(3, dashboard.theViews.getChildCount());
        assertTrue(dashboard.theViews.getCurrentView() instanceof GaugeLayout);
        assertTrue(dashboard.theViews.getChildAt(1) instanceof HybridLayout);
        assertTrue(dashboard.theViews.getChildAt(2) instanceof DigitalLayout);
        // Dial 90 starts on AID 8.
        assertEquals(8, ((GaugeView) dashboard.gaugeLayout.findViewById(90)).currentAID);
        // The gear button is the dashboard's last child, the one Screens.openMenu clicks.
        assertTrue(dashboard.getChildAt(dashboard.getChildCount() - 1) instanceof ImageButton);
        HorizontialListView drawerList = dashboard.sdv.findViewById(R.id.listview);
        // The drawer lists one item per sensor of the vehicle.
        assertEquals(MainActivity.theCurrentVehicle.getSensors().size(), drawerList.getAdapter().getCount());

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
    }
}
