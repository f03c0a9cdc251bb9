/*
 * Robolectric tests for the vehicle selection screen, reached from the dashboard's menu. They
 * check the list built from stored, demo and served vehicles, what picking one does to the current
 * vehicle and its preferences, and whether an update is applied or the stored version is kept.
 * Each test starts with the harness reset, no loaded or current vehicle, and the local update
 * server running. openSelection walks from a launched dashboard into the list, pick clicks a row
 * and answers its dialog, and closeMenu passes results back to the dashboard; row, mark and names
 * read rows straight from the adapter.
 */
package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class VehicleSelectionTest {

    /**
     * Set only by openSelection, so it stays null in any test that never opens the selection.
     */
    private ActivityController<MainActivity> main;
    private final Screens screens = new Screens();
    private MainMenuActivity menu;
    private VehicleSelectionActivity selection;

    @Before
    public void setUp() throws Exception {
        TunerHarness.reset();
        // MainActivity holds these statically, so clearing them stops one test's pick from leaking
        // into the next.
        MainActivity.theVehicles = null;
        MainActivity.theCurrentVehicle = null;
        UpdateServer.start();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        TunerHarness.close(main);
        // stop does nothing when a test has already stopped the server.
        UpdateServer.stop();
    }

    @Test
    public void pickingAVehicleMakesItCurrentAndRebuildsTheDashboard() {
        // Seeds a preference keyed by gauge id 91 and two aid entries, so the test can check that
        // a vehicle switch clears them.
        prefs("iQuadPrefs").edit().putInt("91", 4).commit();
        prefs("iQuadCurrentAidSettings").edit().putString("150", "2000").commit();
        prefs("iQuadCurrentAidEnabled").edit().putString("150", "true").commit();
        ListView list = openSelection();
        assertEquals(List.of("Cab Chassis 3500", "Demo Vehicle", "Pickup 2500"), names(list));
        // Before any pick the demo vehicle is current, marked at row 1, while row 0 has no state
        // icon.
        assertEquals(R.drawable.checkmark, mark(list, 1));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.setting_state).getVisibility());

        // The negative button cancels, leaving the demo vehicle current.
        pick(list, 0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Demo Vehicle", MainActivity.theCurrentVehicle.name);
        pick(list, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Cab Chassis 3500", MainActivity.theCurrentVehicle.name);
        assertTrue(prefs("iQuadPrefs").getString("current_vehicle", "").contains("Cab Chassis 3500"));
        assertTrue(prefs("iQuadCurrentAidSettings").getAll().isEmpty());
        assertTrue(prefs("iQuadCurrentAidEnabled").getAll().isEmpty());
        assertFalse("Smarty steps are for viZion builds", MainActivity.smarty);

        // closeMenu must run before the layout is read again: only after the results come back
        // does the dashboard hold a new layout, whose drawer has two entries and whose gauge 91
        // has no AID.
        DashboardLayout before = main.get().theLayout;
        closeMenu();
        DashboardLayout after = main.get().theLayout;
        assertNotSame(before, after);
        HorizontialListView drawer = after.sdv.findViewById(R.id.listview);
        assertEquals(2, drawer.getAdapter().getCount());
        assertEquals(-1, ((GaugeView) after.gaugeLayout.findViewById(91)).currentAID);
        assertFalse(prefs("iQuadPrefs").contains("91"));
    }

    @Test
    public void acceptingAnUpdateStoresTheServedVersion() {
        storeOldPickup();
        ListView list = openSelection();
        // Row 2 is the pickup stored at 2.0 while the server offers 2.1, so it shows the update
        // icon.
        assertEquals(R.drawable.update_available, mark(list, 2));

        pick(list, 2, AlertDialog.BUTTON_POSITIVE);
        // The first dialog chooses the vehicle, and this second, latest dialog accepts the update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The update lands some time after the click, so the test polls until the version reads
        // 2.1.
        TunerHarness.waitFor("the update", () -> "2.1".equals(MainActivity.theCurrentVehicle.version));
        assertEquals("Pickup 2500", MainActivity.theCurrentVehicle.name);
        assertTrue(prefs("iQuadStoredVehicles").getString("Pickup 2500", "").contains("\"2.1\""));
    }

    @Test
    public void anUpdateTheServerFailsKeepsTheStoredVersion() {
        storeOldPickup();
        ListView list = openSelection();
        // The server stops after the list has loaded, so the update mark is shown but the download
        // fails; the proxy settings stay, leaving the host unreachable.
        UpdateServer.stop();
        pick(list, 2, AlertDialog.BUTTON_POSITIVE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TunerHarness.waitFor("the switch", () -> "Pickup 2500".equals(MainActivity.theCurrentVehicle.name));
        // The switch still happens, with the stored 2.0 version.
        assertEquals("2.0", MainActivity.theCurrentVehicle.version);
        assertTrue(prefs("iQuadStoredVehicles").getString("Pickup 2500", "").contains("\"2.0\""));
    }

    @Test
    public void withTheServerDownStoredAndDemoVehiclesStillList() {
        storeOldPickup();
        UpdateServer.stop();
        ListView list = openSelection();
        // With no server, the served-only Cab Chassis 3500 is absent, and the pickup has no served
        // version to compare, so it shows no state icon.
        assertEquals(List.of("Demo Vehicle", "Pickup 2500"), names(list));
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.setting_state).getVisibility());
    }

    /** Stores the served "Pickup 2500" at an older version than the server's 2.1, with empty parameters. */
    private static void storeOldPickup() {
        prefs("iQuadStoredVehicles").edit().putString("Pickup 2500",
                "{\"vehicle\":\"Pickup 2500\",\"version\":\"2.0\",\"parameters\":{}}").commit();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Launches the dashboard, opens the menu from its gear button and picks the vehicle selection entry. */
    private ListView openSelection() {
        main = TunerHarness.launch();
        shadowOf(main.get()).getNextStartedActivityForResult();
        menu = screens.openMenu(main.get());
        selection = screens.open(menu, MainMenuActivity.VEHICLE_SELECTION_POSITION, VehicleSelectionActivity.class);
        ListView list = selection.getListView();
        // The adapter can appear after the activity opens, so the test polls for it.
        TunerHarness.waitFor("the vehicle list", () -> list.getAdapter() != null);
        return list;
    }

    private void pick(ListView list, int position, int button) {
        shadowOf(list).performItemClick(position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Lets pending work run so the pick's effects are in place before the caller asserts.
        TunerHarness.idle(0);
    }

    /** Backs out of the selection and the menu, handing each result to its caller. */
    private void closeMenu() {
        // Order matters: the selection ends and its result reaches the menu, then the menu
        // finishes and its result reaches the dashboard.
        selection.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Screens.returnTo(menu, selection);
        menu.finish();
        Screens.returnTo(main.get(), menu);
    }

    private static View row(ListView list, int position) {
        // Passing no recycled view builds a fresh row from the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static int mark(ListView list, int position) {
        ImageView state = row(list, position).findViewById(R.id.setting_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        // Returns the resource id the icon was built from, to compare with R.drawable ids; the
        // visibility assert above makes mark fail on rows without an icon.
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    private static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((TextView) row(list, i).findViewById(R.id.setting_name)).getText().toString());
        return names;
    }
}
