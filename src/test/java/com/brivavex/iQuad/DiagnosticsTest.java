/*
 * Drives the Diagnostic screens through Robolectric. The dashboard's gear button opens the menu,
 * and each later screen is built from the intent the one before it started, with its controller
 * kept in opened. Raw AID bytes are seeded in SimulatedTuner before the connected launch. Screens
 * are opened only after the tests wait on those AIDs, and the rows each list lays out are
 * compared. tearDown sends Back to each remaining screen, newest first, destroys it and closes
 * main if it was assigned.
 */
package com.brivavex.iQuad;

import static com.brivavex.iQuad.TunerHarness.le;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.vehicle.VehicleDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import tuner.SimulatedTuner;

/** Diagnostics opened from the dashboard's gear button, fed by the tuner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private ActivityController<MainActivity> main;
    /**
     * Controllers in the order built: menu, diagnostics list, then each screen opened from it.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        TunerHarness.reset();
        SimulatedTuner.set(8, le(452)); // a sensor reading, for the dashboard's poll
    }

    @After
    public void tearDown() {
        // Back stops the screens' refresh timers
        for (int i = opened.size() - 1; i >= 0; i--) {
            // Back goes first so each screen stops its refresh timer before it is destroyed.
            opened.get(i).get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            opened.get(i).destroy();
        }
        if (main != null)
            TunerHarness.close(main);
    }

    @Test
    public void diagnosticsShowCategoriesWithLiveValuesAndTheTroubleCodes() {
        SimulatedTuner.set(100, le(3725));
        SimulatedTuner.set(101, le(125));
        // Four raw bytes: 0x2C and 0x01 read little-endian give 300, then 5 and 9, shown below as
        // 300:05:09.
        SimulatedTuner.set(102, (byte) 0x2C, (byte) 0x01, (byte) 5, (byte) 9);
        SimulatedTuner.set(103, le(126));
        SimulatedTuner.set(224, dtc224("P0171", "P0300"));
        SimulatedTuner.set(225, dtc225("C0035", "U0100"));
        // The battery's category is a name alone, with no "_" and number
        String vehicle = new Scanner(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.vehicle)).useDelimiter("\\A").next();
        // Saved as the current vehicle before launch, so the categories come from the edited
        // definition.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFS, 0).edit()
                .putString(VehicleDataSource.KEY_CURRENT_VEHICLE, vehicle.replace("Electrical_1", "Electrical")).commit();
        main = TunerHarness.launchConnected();
        // Screens open only after this wait, so their first rows hold the seeded values.
        TunerHarness.waitForTuner(100, 101, 102, 103, 224, 225);

        DiagnosticActivity diagnostics = openDiagnostics();
        ListView list = diagnostics.findViewById(R.id.listTuningProfiles);
        // DTC is row 0, Engine row 1 and Electrical row 2, the positions opened below.
        assertEquals(Arrays.asList("DTC", "Engine", "Electrical"), rows(list, false));

        CategoryActivity engine = open(diagnostics, list, 1, CategoryActivity.class);
        ListView values = engine.findViewById(R.id.listTuningProfiles);
        // Seconds shown as hours, minutes and seconds: 3725 is 1:02:05 and 125 is 2:05.
        assertEquals(Arrays.asList("Engine Run Time    1:02:05", "Idle Time    2:05", "Hour Meter  300:05:09"),
                rows(values, true));
        // Live: the screen's timer redraws the rows with the tuner's new value
        SimulatedTuner.set(100, le(3726));
        // Shows 1:02:06 only if the screen rereads the tuner on its timer.
        TunerHarness.waitFor("the refresh", () -> rows(values, true).get(0).equals("Engine Run Time    1:02:06"));

        CategoryActivity electrical = open(diagnostics, list, 2, CategoryActivity.class);
        // 126 is shown in tenths of a volt, 12.6 V.
        assertEquals(Arrays.asList("Battery 12.6 V"), rows(electrical.findViewById(R.id.listTuningProfiles), true));

        ReadDTCActivity dtc = open(diagnostics, list, 0, ReadDTCActivity.class);
        // Codes from AIDs 224 and 225 alternate, starting with 224's.
        assertEquals(Arrays.asList("P0171: System Too Lean (Bank 1)", "C0035: Left Front Wheel Speed Sensor Circuit",
                "P0300: Random/Multiple Cylinder Misfire Detected", "U0100: Lost Communication With ECM/PCM A"),
                rows(dtc.getListView(), false));

        // Closed without Back, as the system does, the screens stop their refresh timers
        for (ActivityController<? extends Activity> screen : Arrays.asList(opened.remove(2), opened.remove(1))) {
            // opened holds menu, diagnostics, engine, electrical and DTC; remove(2) takes the
            // engine screen, then remove(1) the diagnostics list, keeping both out of tearDown.
            screen.destroy();
            Timer timer = ReflectionHelpers.getField(screen.get(), "diagTimer");
            // A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves
            // destroy alone stopped the timer.
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0));
        }
    }

    @Test
    public void dtcScreenKeepsEveryCodeWhenTheTwoListsDifferInLength() {
        SimulatedTuner.set(224, dtc224("P0171", "P0300", "U0100"));
        SimulatedTuner.set(225, dtc225("C0035"));
        main = TunerHarness.launchConnected();
        TunerHarness.waitForTuner(224, 225);
        DiagnosticActivity diagnostics = openDiagnostics();
        ListView list = diagnostics.findViewById(R.id.listTuningProfiles);
        // Three codes against one: after P0171 and C0035, the longer list's remaining codes follow
        // in order.
        assertEquals(Arrays.asList("P0171", "C0035", "P0300", "U0100"),
                codes(open(diagnostics, list, 0, ReadDTCActivity.class)));

        SimulatedTuner.set(224, dtc224("P0171"));
        SimulatedTuner.set(225, dtc225("C0035", "P0300", "U0100"));
        TunerHarness.waitForTuner(224, 225);
        // Opened again so the screen reads the new lengths, now one against three, in the same
        // expected order.
        assertEquals(Arrays.asList("P0171", "C0035", "P0300", "U0100"),
                codes(open(diagnostics, list, 0, ReadDTCActivity.class)));
    }

    /** AID 224: byte 1 the stored count, byte 2 the reported count, then two bytes a code. */
    private static byte[] dtc224(String... codes) {
        // Two codes give the head 0, 2, 2.
        return withCodes(new byte[] { 0, (byte) codes.length, (byte) codes.length }, codes);
    }

    /** AID 225: byte 0 = 2 * count + 1, then two bytes a code. */
    private static byte[] dtc225(String... codes) {
        // One code gives 3, two codes 5.
        return withCodes(new byte[] { (byte) (2 * codes.length + 1) }, codes);
    }

    /** A code such as "C0035": 2 bits for the letter (P, C, B, U), then its four digits. */
    private static byte[] withCodes(byte[] head, String... codes) {
        // copyOf pads with zeros where the code bytes go.
        byte[] av = Arrays.copyOf(head, head.length + 2 * codes.length);
        for (int i = 0; i < codes.length; i++) {
            // The four digits are read as hex, so "C0035" gives 0x0035.
            int digits = Integer.parseInt(codes[i].substring(1), 16);
            // The letter's index fills the top two bits, the first digit the rest. C0035 becomes
            // 0x40, 0x35 and P0300 becomes 0x03, 0x00. Only a first digit of 0 to 3 fits beside
            // the letter.
            av[head.length + 2 * i] = (byte) ("PCBU".indexOf(codes[i].charAt(0)) << 6 | digits >> 8);
            av[head.length + 2 * i + 1] = (byte) digits;
        }
        return av;
    }

    /** Gear button, then the menu's Diagnostic entry. */
    private DiagnosticActivity openDiagnostics() {
        DashboardLayout dashboard = main.get().theLayout;
        // The gear button is the dashboard's last child.
        dashboard.getChildAt(dashboard.getChildCount() - 1).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        MainMenuActivity menu = build(MainMenuActivity.class, intent);
        ListView entries = menu.getListView();
        // The Diagnostic entry is found by its text, not a fixed position.
        shadowOf(entries).performItemClick(rows(entries, false).indexOf("Diagnostic"));
        return build(DiagnosticActivity.class, shadowOf(menu).getNextStartedActivityForResult().intent);
    }

    private <T extends Activity> T open(Activity from, ListView list, int row, Class<T> screen) {
        shadowOf(list).performItemClick(row);
        // The screen is built from the intent that from started after the click.
        return build(screen, shadowOf(from).getNextStartedActivityForResult().intent);
    }

    private <T extends Activity> T build(Class<T> screen, Intent intent) {
        // setup runs create through resume; idling afterwards lets posted work run before the
        // screen is used.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        TunerHarness.idle(0);
        return controller.get();
    }

    /** Each row's text as laid out: its name, or "name value" when it shows a value. */
    private static List<String> rows(ListView list, boolean withValue) {
        List<String> rows = new ArrayList<String>();
        // Only children laid out count, so rows out of view are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
                continue;
            }
            String text = ((TextView) row.findViewById(R.id.setting_name)).getText().toString();
            if (withValue)
                text += " " + ((TextView) row.findViewById(R.id.setting_value)).getText();
            rows.add(text);
        }
        return rows;
    }

    private static List<String> codes(ReadDTCActivity dtc) {
        List<String> codes = new ArrayList<String>();
        for (String row : rows(dtc.getListView(), false))
            codes.add(row.substring(0, row.indexOf(':')));
        return codes;
    }
}
