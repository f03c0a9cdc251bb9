/*
 * Exercises the link to the simulated tuner: the connect sequence with its settings writes and
 * polling, the picker's scan and result, and a refused connect. It also covers a dropped link with
 * its timed retry, and Back shutting everything down. setUp seeds AID 8 with 450 and the maximum
 * power levels and gear before any launch. tearDown uses TunerHarness.close so no poll tick of one
 * test reaches the next.
 */
package com.brivavex.iQuad;

import static com.brivavex.iQuad.TunerHarness.le;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivavex.iQuad.bluetooth.DeviceListActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tuner.SimulatedTuner;

/**
 * Connecting to the tuner through the picker, what the app sends it, and the link's failures.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerLinkTest {

    /**
     * Set by each test; tearDown waits on it before destroying it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        TunerHarness.reset();
        // le(450) is 0xC2, 0x01, 0, 0; the main dial later shows "450" from it.
        SimulatedTuner.set(8, le(450));
        SimulatedTuner.set(MainActivity.MAX_POWER_LEVELS_AID, le(6));
        SimulatedTuner.set(MainActivity.CURRENT_GEAR_AID, le(7));
    }

    @After
    public void tearDown() {
        TunerHarness.close(main);
    }

    private SharedPreferences lastDevice() {
        return main.get().getSharedPreferences(MainActivity.APP_PREFS_ALT, 0);
    }

    @Test
    public void connectPushesSettingsStockTuningAndStartsPolling() {
        main = TunerHarness.launchConnected();

        // Connecting saves the picked address as the last device.
        assertEquals(TunerHarness.TUNER_ADDRESS, lastDevice().getString(DeviceListActivity.LAST_DEVICE_ADDRESS, null));
        // Connecting writes AIDs 152, 150, 151, 226 and 24 and requests the maximum power levels
        // and current gear; containsAll ignores order and repeats.
        TunerHarness.waitFor("the settings, the stock tuning and the requests", () -> SimulatedTuner.writes()
                .containsAll(Arrays.asList(152, 150, 151, 226, 24)) && SimulatedTuner.requests()
                .containsAll(Arrays.asList(MainActivity.MAX_POWER_LEVELS_AID, MainActivity.CURRENT_GEAR_AID)));
        // Checked once the writes are seen, so AID 24 holds the bytes the app sent.
        assertArrayEquals(new byte[] { 0x55, 0, 0, 0 }, SimulatedTuner.get(24));
        TunerHarness.waitFor("the main dial", () -> "450".equals(DashboardLayout.currentAidValues.get(8).value));
    }

    @Test
    public void pickerAddsDiscoveredDevicesOnScanAndReturnsThePick() {
        main = TunerHarness.launch();
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        // Scan starts discovery, which the shadow adapter reports.
        picker.findViewById(R.id.button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Other tuner");
        // A found-device broadcast adds a row of name, newline and address to the discovered list.
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        TunerHarness.idle(0);
        ListView discovered = picker.findViewById(R.id.new_devices);
        assertEquals("Other tuner\n66:77:88:99:AA:BB", discovered.getAdapter().getItem(0));

        // Picking a row returns RESULT_OK with the address and stops discovery.
        shadowOf(discovered).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("66:77:88:99:AA:BB", shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void refusedConnectToastsAndForgetsTheSavedDevice() {
        main = TunerHarness.launch();
        // Saved first so the test can see the failure remove it.
        lastDevice().edit().putString(DeviceListActivity.LAST_DEVICE_ADDRESS, TunerHarness.TUNER_ADDRESS).commit();
        // The tuner refuses connections, so the pick fails on the link's thread.
        SimulatedTuner.refuse(true);
        TunerHarness.pickTuner(main.get());

        // The failed connect drops the chat service, shows a toast and clears the saved address.
        TunerHarness.waitFor("the failure", () -> MainActivity.mChatService == null);
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        assertFalse(lastDevice().contains(DeviceListActivity.LAST_DEVICE_ADDRESS));
    }

    @Test
    public void lostLinkZeroesTheGaugesAndRetriesTheLastDevice() {
        // Power level 3 gives the hybrid tach a nonzero level to be zeroed later.
        SimulatedTuner.set(MainActivity.POWER_LEVEL_AID, le(3));
        main = TunerHarness.launchConnected();
        GaugeView mainDial = main.get().theLayout.gaugeLayout.findViewById(90);
        TunerHarness.waitFor("a reading", () -> "450".equals(TunerHarness.shown(mainDial)));
        // Switches to page 1, the hybrid page, so its tach 690 is checked as well.
        main.get().theLayout.theViews.setDisplayedChild(1);
        GaugeView tach = main.get().theLayout.hybridLayout.findViewById(690);
        TunerHarness.waitFor("the hybrid page's level", () -> TunerHarness.powerLevel(tach) == 3);

        long dropped = System.currentTimeMillis();
        SimulatedTuner.drop();
        TunerHarness.waitFor("the loss", () -> MainActivity.mChatService == null);
        // The retry timer starts with the loss, between these two times
        long lost = System.currentTimeMillis();
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        // On the loss the dial text falls to "0" and the tach's level to 0.
        TunerHarness.waitFor("zeroed gauges", () -> "0".equals(TunerHarness.shown(mainDial)) && TunerHarness.powerLevel(tach) == 0);

        // A retry shows up as the tuner's second connection; the 45-second upper bound is measured
        // from the later time and the 25-second lower bound from the earlier one, so both checks
        // allow the timer's uncertain start.
        while (SimulatedTuner.connections() < 2) {
            assertTrue("no retry", System.currentTimeMillis() - lost < 45000);
            TunerHarness.idle(200);
        }
        assertTrue(System.currentTimeMillis() - dropped > 25000);
        // The retry links again with the same tuner.
        TunerHarness.waitFor("the new link", TunerHarness::linked);
    }

    @Test
    public void backStopsPollingAndTheLinkAndFinishes() {
        main = TunerHarness.launchConnected();
        // previousAidValues keeps a list of samples per AID; an entry for AID 8 means polling has
        // run.
        TunerHarness.waitFor("a reading", () -> DashboardLayout.previousAidValues.containsKey(8));
        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(main.get().isFinishing());
        // Back ends the link at once, so the chat service is already null; the tuner sees the
        // close a little later.
        assertNull(MainActivity.mChatService);
        TunerHarness.waitFor("the tuner to see the link closed", () -> !SimulatedTuner.linked());
        // An unchanged count of AID 8 samples over a further second shows the poll has stopped.
        int samples = DashboardLayout.previousAidValues.get(8).size();
        TunerHarness.idle(1000);
        assertEquals(samples, DashboardLayout.previousAidValues.get(8).size());
    }
}
