package com.brivavex.iQuad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brivavex.iQuad.AVFormatter.AVVehicleSpeedFormatter;
import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.bluetooth.DeviceListActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import tuner.SimulatedTuner;

/**
 * Starts the app as a user does and joins it to the simulated tuner through the device picker.
 */
public class TunerHarness {

    public static final String TUNER_ADDRESS = "00:11:22:33:44:55";

    /** Four bytes, low byte first, as the number formatters read them. */
    public static byte[] le(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    /** Runs the main looper until the condition holds, in real time since the link uses threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle(50);
        }
    }

    /** Waits until the app holds what the tuner holds for each AID. */
    public static void waitForTuner(int... aids) {
        waitFor("the tuner's values", () -> {
            for (int aid : aids)
                if (!Arrays.equals(SimulatedTuner.get(aid), MainActivity.mChatService.getAID(aid)))
                    return false;
            return true;
        });
    }

    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lists the tuner among the paired devices and launches the app, which opens the picker. */
    public static ActivityController<MainActivity> launch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(TUNER_ADDRESS);
        shadowOf(device).setName("Tuner");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Picks the first paired device in the picker the activity opened and returns the pick. */
    public static void pickTuner(Activity activity) {
        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<DeviceListActivity> picker =
                Robolectric.buildActivity(DeviceListActivity.class, pickerIntent).setup();
        idle(0);
        ListView paired = picker.get().findViewById(R.id.paired_devices);
        shadowOf(paired).performItemClick(0);
        ShadowActivity shadowPicker = shadowOf(picker.get());
        shadowOf(activity).receiveResult(pickerIntent, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        picker.destroy();
    }

    /** Whether the app's link to the tuner is up. */
    public static boolean linked() {
        return MainActivity.mChatService != null
                && MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED;
    }

    /** Launches the app, picks the tuner and waits until the dashboard polls it. */
    public static ActivityController<MainActivity> launchConnected() {
        ActivityController<MainActivity> main = launch();
        pickTuner(main.get());
        waitFor("the link", TunerHarness::linked);
        // The second tick has begun: the first has posted its display refresh
        waitFor("the first poll", () -> main.get().initTask == null && main.get().theLayout.minmaxDelay < 9);
        return main;
    }

    /**
     * Lets a link start-up in flight finish, then destroys the dashboard and waits until its poll
     * has seen the link gone and stopped, so no tick of it reaches the next test's link or statics.
     */
    public static void close(ActivityController<MainActivity> main) {
        MainActivity.newVehicle = false;
        waitFor("the start-up on the link", () -> main.get().initTask == null
                && (ReflectionHelpers.getField(main.get(), "myTimer") != null || !linked()));
        main.destroy();
        waitFor("the poll to stop", () -> ReflectionHelpers.getField(main.get(), "myTimer") == null
                && !(Boolean) ReflectionHelpers.getField(main.get(), "inTimer"));
        idle(0);
    }

    /** The text a dial or tile shows. */
    public static String shown(View gauge) {
        return ReflectionHelpers.getField(gauge, "currentStringValue");
    }

    /** The power level a dial shows. */
    public static int powerLevel(GaugeView dial) {
        return ReflectionHelpers.<Integer>getField(dial, "powerLevel");
    }

    /** Clears what earlier tests left in the app's statics and the tuner. */
    public static void reset() {
        SimulatedTuner.reset();
        DashboardLayout.currentAidValues.clear();
        DashboardLayout.currentAidMinValues.clear();
        DashboardLayout.currentAidMaxValues.clear();
        DashboardLayout.previousAidValues.clear();
        DashboardLayout.drawerIsOpen = false;
        DashboardLayout.warningOn = false;
        MainActivity.mChatService = null;
        MainActivity.newVehicle = false;
        AVVehicleSpeedFormatter.setCurrentTireSize("1");
        AVVehicleSpeedFormatter.setStockTireSize("1");
    }
}
