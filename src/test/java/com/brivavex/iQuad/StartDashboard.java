/*
 * Runs the app as on a phone against the simulated tuner, with readings and saved side-dial
 * choices preset. It waits until the dashboard holds every sensor plus the power level and gear.
 * It then renders the window to a PNG and prints each gauge's value. Native graphics mode and the
 * landscape 800×480 dp qualifier give the decor view real pixels and a fixed size.
 */
package com.brivavex.iQuad;

import static com.brivavex.iQuad.TunerHarness.le;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brivavex.iQuad.AVFormatter.AVFormatterData;
import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tuner.SimulatedTuner;
import updateserver.UpdateServer;

/**
 * The start: runs the app under Robolectric as it starts on a phone, with the stand-in update
 * server answering for the vehicle list, connects it to the simulated tuner through the device
 * picker, lets the dashboard poll a few times, then writes a screenshot to target/dashboard.png and
 * prints what the gauges show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartDashboard {

    @Test
    public void start() throws Exception {
        TunerHarness.reset();
        // Started before launch, since the app asks it for the vehicle list while starting.
        UpdateServer.start();
        // The tuner's readings
        SimulatedTuner.set(8, le(452));
        SimulatedTuner.set(3, le(28));
        SimulatedTuner.set(4, le(1350));
        SimulatedTuner.set(5, le(195));
        SimulatedTuner.set(6, le(62));
        SimulatedTuner.set(7, le(48));
        SimulatedTuner.set(MainActivity.POWER_LEVEL_AID, le(3));
        SimulatedTuner.set(MainActivity.MAX_POWER_LEVELS_AID, le(6));
        SimulatedTuner.set(MainActivity.CURRENT_GEAR_AID, le(7));
        SimulatedTuner.set(MainActivity.TORQUE_LOCK_AID, le(1));

        // The side dials as a user placed them in an earlier session
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFS, Context.MODE_PRIVATE).edit()
                .putInt("91", 3).putInt("92", 4).putInt("93", 5).putInt("94", 6).commit();

        ActivityController<MainActivity> main = TunerHarness.launchConnected();
        // Every sensor of the loaded vehicle, plus the power level and gear, must have a value so
        // the screenshot shows polled data and the lookups below find an entry.
        TunerHarness.waitFor("every reading", () -> {
            for (QuadAttribute sensor : MainActivity.theCurrentVehicle.getSensors())
                if (!DashboardLayout.currentAidValues.containsKey(sensor.aid))
                    return false;
            return DashboardLayout.currentAidValues.containsKey(MainActivity.POWER_LEVEL_AID)
                    && DashboardLayout.currentAidValues.containsKey(MainActivity.CURRENT_GEAR_AID);
        });

        View decor = main.get().getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size, which the screen qualifier fixes.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Dashboard of " + MainActivity.theCurrentVehicle.name + ", screenshot in " + png.getAbsolutePath());
        for (QuadAttribute sensor : MainActivity.theCurrentVehicle.getSensors()) {
            AVFormatterData shown = DashboardLayout.currentAidValues.get(sensor.aid);
            System.out.println("  " + sensor.name + ": " + shown.value + " " + sensor.unit);
        }
        System.out.println("  Power level: " + DashboardLayout.currentAidValues.get(MainActivity.POWER_LEVEL_AID).value
                + ", gear: " + DashboardLayout.currentAidValues.get(MainActivity.CURRENT_GEAR_AID).value);
        main.destroy();
    }
}
