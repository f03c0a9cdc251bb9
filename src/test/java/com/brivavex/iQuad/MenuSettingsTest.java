/*
 * Drives the gear-button menu, the settings list, the value editor and the drive train screen as a
 * user would. It checks what each screen saves in shared preferences and what reaches the
 * simulated tuner. Screens builds each activity from the intent its caller started and hands
 * results back, and TunerHarness launches and links the app. awaitTuner polls the tuner's stored
 * bytes because writes cross the link's threads. Each test starts from TunerHarness.reset and ends
 * by destroying the opened screens before the dashboard is closed.
 */
package com.brivavex.iQuad;

import static com.brivavex.iQuad.TunerHarness.le;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brivavex.iQuad.AVFormatter.AVVehicleSpeedFormatter;
import com.brivavex.iQuad.bluetooth.DeviceListActivity;
import com.brivavex.iQuad.vehicle.Vehicle;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tuner.SimulatedTuner;

/** The main menu, the settings and the drive train info, opened from the gear button. */
@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {

    /**
     * Set by each test through launch or connect; tearDown passes it to TunerHarness.close.
     */
    private ActivityController<MainActivity> main;
    /**
     * Remembers every screen built in a test so tearDown can destroy them, newest first, before
     * the dashboard itself is closed.
     */
    private final Screens screens = new Screens();

    @Before
    public void setUp() {
        TunerHarness.reset();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        TunerHarness.close(main);
    }

    @Test
    public void menuListsTheEntriesAndConnectOpensThePicker() {
        main = TunerHarness.launch();
        // The launch starts the device picker; answering it with a cancel leaves the app unlinked,
        // which the null chat service confirms, so the menu offers Connect.
        Intent picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(MainActivity.mChatService);

        // Opened before a vehicle is loaded, as when the system brings the menu back first
        Vehicle vehicle = MainActivity.theCurrentVehicle;
        // Without a vehicle the menu leaves out Custom Tuning and Diagnostic; the vehicle is put
        // back before the next open so the full six-entry list follows.
        MainActivity.theCurrentVehicle = null;
        assertEquals(Arrays.asList("Vehicle Selection", "Settings", "Data Logging", "Connect"),
                screens.openMenu(main.get()).mainMenuItems);
        MainActivity.theCurrentVehicle = vehicle;

        MainMenuActivity menu = screens.openMenu(main.get());
        assertEquals(Arrays.asList("Vehicle Selection", "Settings", "Custom Tuning", "Data Logging", "Diagnostic", "Connect"),
                menu.mainMenuItems);
        // Row 5 is Connect in the six-entry list; it finishes the menu with a result asking the
        // dashboard to reconnect.
        Screens.click(menu.getListView(), 5);
        assertTrue(menu.isFinishing());
        assertTrue(shadowOf(menu).getResultIntent().getBooleanExtra(MainActivity.RECONNECT_TO_DEVICE, false));
        Screens.returnTo(main.get(), menu);

        // Peeked rather than taken, so pickTuner can still take this picker intent and answer it
        // with the tuner.
        Intent next = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        TunerHarness.pickTuner(main.get());
        TunerHarness.waitFor("the new link", TunerHarness::linked);
    }

    @Test
    public void settingsChangesReachTheTunerAndTheTurboImageFollows152() {
        connect();
        MainMenuActivity menu = screens.openMenu(main.get());
        // While linked, Connect is left out, so only five entries remain.
        assertEquals("no Connect while connected", 5, menu.mainMenuItems.size());
        SettingsActivity settings = screens.open(menu, 1, SettingsActivity.class);
        ListView list = settings.findViewById(R.id.listAttributes);
        // Setting values are stored as strings keyed by AID, with a ".1" suffix holding the chosen
        // option.
        SharedPreferences values = prefs(MainActivity.CURRENT_AID_SETTINGS);

        // Shift point 150 (three bytes: enabled flag, value low byte first)
        Screens.click(list, 1);
        // 2500 is 0x09C4, so low byte first the tuner receives the flag 0, then 0xC4, 0x09.
        edit(settings, "2500");
        assertEquals("2500", values.getString("150", null));
        awaitTuner(150, 0, 0xC4, 0x09);

        // Toggling the row's state marks 150 enabled, and the flag byte turns from 0 to 1 with the
        // value unchanged.
        Screens.row(list, 1).findViewById(R.id.setting_state).performClick();
        assertTrue(prefs(MainActivity.CURRENT_AID_ENABLED).contains("150"));
        awaitTuner(150, 1, 0xC4, 0x09);

        // Turbo timer 152: the other option (timer, bit 1) takes its own minimum, 30 s
        Screens.row(list, 0).findViewById(R.id.setting_options).performClick();
        // Picking option 1 stores it under 152.1 and resets the value to that option's minimum,
        // 30; the first byte sent is 2 (bit 1 set), followed by 30, 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("1", values.getString("152.1", null));
        assertEquals("30", values.getString("152", null));
        awaitTuner(152, 2, 30, 0);

        // Enabling adds bit 0 to the option bit, so the first byte becomes 2 | 1 = 3.
        Screens.row(list, 0).findViewById(R.id.setting_state).performClick();
        awaitTuner(152, 3, 30, 0);

        View turbo = main.get().theLayout.gaugeLayout.findViewById(GaugeLayout.TURBO_INDICATOR);
        // The turbo image stays hidden while the settings stack is open; it is expected only after
        // the menu's result has reached the dashboard.
        assertEquals(View.INVISIBLE, turbo.getVisibility());
        // Back finishes the settings screen, whose result goes to the menu; the menu is then
        // finished by hand and its result handed to the dashboard.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.returnTo(menu, settings);
        menu.finish();
        Screens.returnTo(main.get(), menu);
        TunerHarness.waitFor("the turbo image", () -> turbo.getVisibility() == View.VISIBLE);
    }

    @Test
    public void valueOutOfRangeShowsTheRangeAndSavesNothing() {
        main = TunerHarness.launch();
        SettingsActivity settings = screens.open(screens.openMenu(main.get()), 1, SettingsActivity.class);
        // Row 1 is shift point 150, whose allowed range is 1500 to 4000, so 5000 is rejected.
        Screens.click((ListView) settings.findViewById(R.id.listAttributes), 1);
        EditAttributeActivity editor = screens.open(settings, EditAttributeActivity.class);

        ((EditText) editor.findViewById(R.id.editValue)).setText("5000");
        editor.findViewById(R.id.btnSave).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please use values between 1500 and 4000", shadowOf(dialog).getMessage().toString());
        // The editor stays open and no key 150 is written, so the rejected value never leaves the
        // screen.
        assertFalse(editor.isFinishing());
        assertFalse(prefs(MainActivity.CURRENT_AID_SETTINGS).contains("150"));
    }

    @Test
    public void driveTrainInfoIsSavedAndWrittenOnBack() {
        connect();
        SettingsActivity settings = screens.open(screens.openMenu(main.get()), 1, SettingsActivity.class);
        // Row 3 of the settings list opens the drive train screen.
        Screens.click((ListView) settings.findViewById(R.id.listAttributes), 3);
        DriveTrainInfoActivity info = screens.open(settings, DriveTrainInfoActivity.class);
        ListView list = info.findViewById(R.id.listAttributes);

        Screens.click(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Automatic 6-speed, id 2
        Screens.click(list, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 4.10, id 3
        Screens.click(list, 2);
        edit(info, "35.0");
        SharedPreferences values = prefs(MainActivity.CURRENT_AID_SETTINGS);
        // The stored picks are the list positions 1 and 2, while the tuner gets the ids 2 and 3
        // that those positions carry.
        assertEquals("1", values.getString("226.1", null));
        assertEquals("2", values.getString("226.2", null));
        assertEquals("35.0", values.getString("226", null));

        // The picks wrote 226 already; the tire size goes out on Back:
        // count 6, transmission, ratio, tire size in tenths (350) low byte first, vehicle selection
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(info.isFinishing());
        // 350 tenths is 0x015E, hence 0x5E then 0x01 after the transmission and ratio ids.
        awaitTuner(226, 6, 2, 3, 0x5E, 0x01, 0);
        // The speed formatter's tire sizes are updated as well; both differ from the "1" that
        // reset set.
        assertEquals("35.0", AVVehicleSpeedFormatter.getCurrentTireSize());
        assertEquals("31.5", AVVehicleSpeedFormatter.getStockTireSize());
    }

    private void connect() {
        // AID 8 and the maximum power level are given values before launch so the first polls find
        // them.
        SimulatedTuner.set(8, le(400));
        SimulatedTuner.set(MainActivity.MAX_POWER_LEVELS_AID, le(5));
        main = TunerHarness.launchConnected();
    }

    /** Types the value into the editor the caller opened, saves it and hands the result back. */
    private void edit(Activity caller, String value) {
        // The editor must be the caller's latest started activity, and returnTo requires it to
        // have finished after Save, so a rejected value makes this helper fail.
        EditAttributeActivity editor = screens.open(caller, EditAttributeActivity.class);
        ((EditText) editor.findViewById(R.id.editValue)).setText(value);
        editor.findViewById(R.id.btnSave).performClick();
        Screens.returnTo(caller, editor);
    }

    private SharedPreferences prefs(String name) {
        return main.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Each int is narrowed to a byte, so 0xC4 becomes -60; the wait ends only when the tuner's
     * bytes for the AID match in length and content, and fails after the harness's 15-second
     * limit.
     */
    private static void awaitTuner(int aid, int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            expected[i] = (byte) bytes[i];
        TunerHarness.waitFor("the tuner to hold " + Arrays.toString(expected) + " for " + aid,
                () -> Arrays.equals(expected, SimulatedTuner.get(aid)));
    }
}
