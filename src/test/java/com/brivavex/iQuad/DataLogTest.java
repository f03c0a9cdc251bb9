package com.brivavex.iQuad;

import static com.brivavex.iQuad.TunerHarness.le;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import tuner.SimulatedTuner;

/** The data log opened from the dashboard's gear button, fed by the tuner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataLogTest {

    private ActivityController<MainActivity> main;
    private final Screens screens = new Screens();
    private DataLogActivity log;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TunerHarness.reset();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        TunerHarness.close(main);
        TimeZone.setDefault(zone);
    }

    @Test
    public void logShowsMinMaxAfterTheStartDelayExportsTheReadingsAndClears() throws Exception {
        // Readings during the start delay: a spike the log must not keep
        SimulatedTuner.set(8, le(700));
        SimulatedTuner.set(3, le(28));
        SimulatedTuner.set(4, le(1350));
        SimulatedTuner.set(5, le(195));
        SimulatedTuner.set(6, le(62));
        SimulatedTuner.set(7, le(48));
        // The poll skips its ticks while a vehicle change is pending: the test lets them through one at a time
        MainActivity.newVehicle = true;
        main = TunerHarness.launch();
        TunerHarness.pickTuner(main.get());
        TunerHarness.waitFor("the poll's timer", () -> ReflectionHelpers.getField(main.get(), "myTimer") != null);
        TunerHarness.waitForTuner(3, 4, 5, 6, 7, 8);
        tick();
        assertEquals("700", shown(8));

        SimulatedTuner.set(8, le(452));
        SimulatedTuner.set(5, le(180));
        SimulatedTuner.set(7, le(40));
        TunerHarness.waitForTuner(5, 7, 8);
        tick();
        assertEquals("452", shown(8));
        DashboardLayout dashboard = main.get().theLayout;
        while (dashboard.minmaxDelay > 0)
            tick();

        SimulatedTuner.set(8, le(300));
        SimulatedTuner.set(5, le(210));
        SimulatedTuner.set(7, le(55));
        TunerHarness.waitForTuner(5, 7, 8);
        tick();

        log = screens.open(screens.openMenu(main.get()), MainMenuActivity.DATA_LOGGING_POSITION, DataLogActivity.class);
        assertEquals(Arrays.asList("Horsepower Max:452HP", "Boost Max:28PSI", "EGT Max:1350°F",
                "Coolant Min:180°F  Max:210°F", "Fuel Pressure Min:40PSI"), rows());

        // Export: a chooser gets a CSV file of the readings taken, stamped in the afternoon here
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - LocalTime.now(ZoneOffset.UTC).getHour())));
        log.findViewById(R.id.btnNew).performClick();
        TunerHarness.idle(0);
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> csv = Files.readAllLines(new File(stream.getPath()).toPath());
        assertEquals("Timestamp,Horsepower,Timestamp,Boost,Timestamp,EGT,Timestamp,Coolant,Timestamp,Speed,"
                + "Timestamp,Fuel Pressure", csv.get(0));
        List<String> horsepower = new ArrayList<String>();
        for (String row : csv.subList(1, csv.size())) {
            String[] cells = row.split(",", -1);
            assertEquals(row, 12, cells.length);
            assertTrue(row, cells[0].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
            assertTrue(row, Integer.parseInt(cells[0].substring(11, 13)) >= 12);
            assertEquals(row, "28", cells[3]);
            if (horsepower.isEmpty() || !horsepower.get(horsepower.size() - 1).equals(cells[1]))
                horsepower.add(cells[1]);
        }
        assertEquals(Arrays.asList("700", "452", "300"), horsepower);
        assertEquals(DashboardLayout.previousAidValues.get(8).size(), csv.size() - 1);

        // Clear: with the poll held, nothing is read again, and the old min/max are gone
        log.findViewById(R.id.btnExtra).performClick();
        TunerHarness.idle(0);
        assertEquals(Arrays.asList("Horsepower Max:0HP", "Boost Max:0PSI", "EGT Max:0°F",
                "Coolant Min:0°F  Max:0°F", "Fuel Pressure Min:0PSI"), rows());
    }

    /**
     * Lets the held poll run one tick, which counts the start delay down and reads every sensor.
     * Under the link's lock the tick stops where it first asks for the link's state, so no second
     * tick gets through before the poll is held again.
     */
    private void tick() {
        synchronized (MainActivity.mChatService) {
            MainActivity.newVehicle = false;
            TunerHarness.waitFor("a tick", () -> inTimer());
            MainActivity.newVehicle = true;
        }
        TunerHarness.waitFor("the end of the tick", () -> !inTimer());
    }

    private boolean inTimer() {
        return ReflectionHelpers.<Boolean>getField(main.get(), "inTimer");
    }

    private static String shown(int aid) {
        return DashboardLayout.currentAidValues.containsKey(aid) ? DashboardLayout.currentAidValues.get(aid).value : "";
    }

    /** The rows the list's adapter gives, as "name value", but for Speed, whose value follows the tire sizes. */
    private List<String> rows() {
        ListView list = log.findViewById(R.id.listTuningProfiles);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.setting_name);
            TextView value = row.findViewById(R.id.setting_value);
            if (!name.getText().toString().equals("Speed"))
                rows.add(name.getText() + " " + value.getText());
        }
        return rows;
    }
}
