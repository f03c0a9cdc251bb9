/*
 * Checks MainActivity's live dashboard on an 800 by 480 dp landscape screen. It covers readings
 * reaching the shown page, warnings and indicators, page flings, dragging sensors from the gauge
 * drawer into slots, and the power level buttons writing to SimulatedTuner. setUp seeds the tuner
 * before any launch, and each test calls start, which connects and captures the dashboard. A
 * slot's sensor lives in the app preferences under the slot's view id as a string, mapped to the
 * AID. Tests seed these before start or read them back after a drop.
 */
package com.brivavex.iQuad;

import static com.brivavex.iQuad.TunerHarness.le;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import tuner.SimulatedTuner;

/**
 * The live dashboard on a landscape phone: readings, warnings and indicators, pages, the gauge
 * drawer and the power level buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DashboardTest {

    /**
     * The AID treated as boost here, and the sensor dragged in the drawer tests.
     */
    private static final int BOOST = 3;

    private ActivityController<MainActivity> main;
    /**
     * MainActivity's layout, captured by start right after the connected launch.
     */
    private DashboardLayout dashboard;

    @Before
    public void setUp() {
        TunerHarness.reset();
        // Readings set before launch so the first poll sees them; torque lock, soot and SOX start
        // at 0 so no indicator is on.
        SimulatedTuner.set(8, le(452));
        SimulatedTuner.set(BOOST, le(28));
        SimulatedTuner.set(MainActivity.POWER_LEVEL_AID, le(3));
        SimulatedTuner.set(MainActivity.CURRENT_GEAR_AID, le(16));
        SimulatedTuner.set(MainActivity.MAX_POWER_LEVELS_AID, le(6));
        SimulatedTuner.set(MainActivity.TORQUE_LOCK_AID, le(0));
        SimulatedTuner.set(MainActivity.SOOT_AID, le(0));
        SimulatedTuner.set(MainActivity.SOX_AID, le(0));
    }

    @After
    public void tearDown() {
        TunerHarness.close(main);
    }

    private void start() {
        // Tests that seed slot preferences do so before calling this.
        main = TunerHarness.launchConnected();
        dashboard = main.get().theLayout;
    }

    private SharedPreferences prefs() {
        // The same preferences file MainActivity uses, read through the application so it works
        // before any activity exists.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFS, 0);
    }

    private View on(QuadzillaLayout page, int id) {
        return page.findViewById(id);
    }

    /** The drawer's cell for the sensor, as the drawer shows it now. */
    private ImageView drawerIcon(int aid) {
        HorizontialListView list = dashboard.sdv.findViewById(R.id.listview);
        // Lets pending layout run so the drawer's children match its adapter before the search.
        TunerHarness.idle(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows adapter position firstVisible + i, so only cells laid out now can be
            // found.
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == aid)
                return list.getChildAt(i).findViewById(R.id.image);
        }
        // A sensor scrolled out of the drawer fails here rather than yielding a wrong cell.
        throw new AssertionError("no drawer cell for " + aid);
    }

    private static int intField(View view, String name) {
        // Reads a private int field such as currentAID by reflection, so slot state is checked
        // without an accessor.
        return ReflectionHelpers.<Integer>getField(view, name);
    }

    private static int resourceOf(ImageView image) {
        // The resource id the drawable was created from, which tells which icon an image shows.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void readingsReachTheVisiblePageFormatted() {
        // Places BOOST in slot 91 on the gauge page and slot 100 on the digital page before
        // launch.
        prefs().edit().putInt("91", BOOST).putInt("100", BOOST).commit();
        start();
        // View 90 is the main dial, showing the 452 reading from setUp.
        GaugeView mainDial = (GaugeView) on(dashboard.gaugeLayout, 90);
        // A tick reads the power level and the gear after the sensors
        TunerHarness.waitFor("the dials", () -> "452".equals(TunerHarness.shown(mainDial))
                && "28".equals(TunerHarness.shown(on(dashboard.gaugeLayout, 91)))
                && TunerHarness.powerLevel(mainDial) == 3 && "R".equals(ReflectionHelpers.getField(mainDial, "currentGear")));
        // The tuner reports 6 power levels while the dial keeps 5 as its top level, one less than
        // the count.
        assertEquals(5, mainDial.powerLevelMax);

        // Page 2 is the digital page; tile 100 takes the new 31 while the gauge page's slot 91
        // still shows 28.
        dashboard.theViews.setDisplayedChild(2);
        SimulatedTuner.set(BOOST, le(31));
        TunerHarness.waitFor("the tile", () -> "31".equals(TunerHarness.shown(on(dashboard.digitalLayout, 100))));
        assertEquals("28", TunerHarness.shown(on(dashboard.gaugeLayout, 91)));
    }

    @Test
    public void warningsAndIndicatorsFollowTheReadings() {
        start();
        View alert = on(dashboard.gaugeLayout, GaugeLayout.WARNING_INDICATOR);
        ImageView torqueLock = (ImageView) on(dashboard.gaugeLayout, GaugeLayout.TORQUE_LOCK_INDICATOR);
        dashboard.sdv.open();
        // At a boost of 28 the drawer's boost icon is the plain list image.
        assertEquals(R.drawable.bmp3_list, resourceOf(drawerIcon(BOOST)));

        SimulatedTuner.set(BOOST, le(45));
        SimulatedTuner.set(MainActivity.TORQUE_LOCK_AID, le(1));
        SimulatedTuner.set(MainActivity.SOOT_AID, le(1));
        SimulatedTuner.set(MainActivity.SOX_AID, le(1));
        // A boost of 45 raises the warning, and torque lock, soot and SOX at 1 turn their
        // indicators on.
        TunerHarness.waitFor("the warning", () -> alert.getVisibility() == View.VISIBLE);
        TunerHarness.waitFor("the indicators", () -> resourceOf(torqueLock) == R.drawable.bmp_difflock_on
                && on(dashboard.gaugeLayout, GaugeLayout.SOOT_INDICATOR).getVisibility() == View.VISIBLE
                && on(dashboard.gaugeLayout, GaugeLayout.SOX_INDICATOR).getVisibility() == View.VISIBLE);
        // Drawer icons change only when refreshed, so the glow image for the sensor in warning
        // appears after this call.
        dashboard.refreshGaugeSelectionDrawer();
        assertEquals(R.drawable.bmp3_list_glow, resourceOf(drawerIcon(BOOST)));

        // Boost 20 with torque lock and soot at 0 clears them; SOX stays at 1 and is not checked.
        SimulatedTuner.set(BOOST, le(20));
        SimulatedTuner.set(MainActivity.TORQUE_LOCK_AID, le(0));
        SimulatedTuner.set(MainActivity.SOOT_AID, le(0));
        TunerHarness.waitFor("the warning to end", () -> alert.getVisibility() == View.INVISIBLE
                && resourceOf(torqueLock) == R.drawable.bmp_difflock_off
                && on(dashboard.gaugeLayout, GaugeLayout.SOOT_INDICATOR).getVisibility() == View.INVISIBLE);
        dashboard.refreshGaugeSelectionDrawer();
        assertEquals(R.drawable.bmp3_list, resourceOf(drawerIcon(BOOST)));
    }

    private void fling(float fromX, float toX, long millis) {
        // Down at fromX, then three moves and an up at even steps in x and time, all at y 200.
        // fling(700, 300, 80) sends x 600, 500, 400 and 300 at 20, 40, 60 and 80 ms.
        long t = SystemClock.uptimeMillis();
        dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int step = 1; step <= 4; step++) {
            float x = fromX + (toX - fromX) * step / 4;
            dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * step / 4,
                    step < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, 200, 0));
        }
    }

    @Test
    public void fastFlingsTurnThePagesAndSlowOnesDoNot() {
        start();
        // 400 px leftward in 80 ms moves forward a page; the same rightward goes back one.
        fling(700, 300, 80);
        assertEquals(1, dashboard.theViews.getDisplayedChild());
        fling(700, 300, 80);
        assertEquals(2, dashboard.theViews.getDisplayedChild());
        fling(300, 700, 80);
        assertEquals(1, dashboard.theViews.getDisplayedChild());
        // 50 px over 2 s is too slow and short to turn the page, so page 1 stays.
        fling(700, 650, 2000);
        assertEquals(1, dashboard.theViews.getDisplayedChild());
    }

    /** Long-presses the sensor in the drawer and drops it on the slot. */
    private void dragOnto(int aid, View slot) {
        HorizontialListView list = dashboard.sdv.findViewById(R.id.listview);
        // Runs its layout pass and fails early if the sensor has no visible cell.
        drawerIcon(aid);
        int position = 0;
        // Finds the sensor's adapter position, which the long-click listener takes with the cell.
        while (list.getItemIdAtPosition(position) != aid)
            position++;
        View cell = list.getChildAt(position - list.getFirstVisiblePosition());
        // The long press starts the drag; the move and up below carry it to the slot's centre and
        // drop it there.
        list.getOnItemLongClickListener().onItemLongClick(list, cell, position, aid);

        // The centre from the slot's left, top, width and height, in its parent's coordinates.
        float x = slot.getLeft() + slot.getWidth() / 2f;
        float y = slot.getTop() + slot.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void placeAndClear(QuadzillaLayout page, int slotId, int closeId) {
        View slot = on(page, slotId);
        dragOnto(BOOST, slot);
        // A drop stores the sensor under the slot id, sets currentAID, dims the drawer icon to
        // alpha 127 and shows the close button.
        assertEquals(BOOST, prefs().getInt(Integer.toString(slotId), -1));
        assertEquals(BOOST, intField(slot, "currentAID"));
        assertEquals(127, drawerIcon(BOOST).getImageAlpha());
        assertEquals(View.VISIBLE, on(page, closeId).getVisibility());

        // The close button undoes each: currentAID back to -1, the preference removed, the icon
        // back to alpha 255.
        on(page, closeId).performClick();
        assertEquals(-1, intField(slot, "currentAID"));
        assertFalse(prefs().contains(Integer.toString(slotId)));
        assertEquals(255, drawerIcon(BOOST).getImageAlpha());
    }

    @Test
    public void drawerPlacesAndClearsSensorsOnEveryPage() {
        // Slot 93 holds AID 4 and slot 91 is empty, so with the drawer open only the right close
        // button shows.
        prefs().edit().putInt("93", 4).commit();
        start();
        dashboard.sdv.open();
        assertEquals(View.VISIBLE, on(dashboard.gaugeLayout, dashboard.gaugeLayout.GAUGE_CLOSE_RIGHT).getVisibility());
        assertTrue(on(dashboard.gaugeLayout, dashboard.gaugeLayout.GAUGE_CLOSE_LEFT).getVisibility() != View.VISIBLE);
        placeAndClear(dashboard.gaugeLayout, 91, dashboard.gaugeLayout.GAUGE_CLOSE_LEFT);

        dashboard.sdv.close();
        // Ids repeat across pages, with 501 a slot on the hybrid page and a close button on the
        // digital page, so views are always found through their page.
        dashboard.theViews.setDisplayedChild(1);
        dashboard.sdv.open();
        placeAndClear(dashboard.hybridLayout, 501, 1101);

        dashboard.sdv.close();
        dashboard.theViews.setDisplayedChild(2);
        dashboard.sdv.open();
        placeAndClear(dashboard.digitalLayout, 201, 501);
    }

    @Test
    public void powerButtonsStepTheLevelButNotBelowZero() {
        start();
        // Each press writes one step from the current level, 3 to 4 and back to 3.
        on(dashboard.gaugeLayout, PowerLevelButton.POWER_LEVEL_PLUS_BUTTON).performClick();
        TunerHarness.waitFor("level 4", () -> SimulatedTuner.get(MainActivity.POWER_LEVEL_AID)[0] == 4);
        on(dashboard.gaugeLayout, PowerLevelButton.POWER_LEVEL_MINUS_BUTTON).performClick();
        TunerHarness.waitFor("level 3", () -> SimulatedTuner.get(MainActivity.POWER_LEVEL_AID)[0] == 3);

        SimulatedTuner.set(MainActivity.POWER_LEVEL_AID, le(0));
        // Waits until the app's link has read the 0, so the minus press below starts from 0 and
        // not from 3.
        TunerHarness.waitFor("level 0 read", () -> MainActivity.mChatService.getAID(MainActivity.POWER_LEVEL_AID)[0] == 0);
        int writes = SimulatedTuner.writes().size();
        // At level 0 minus sends nothing; plus then writes 1, and exactly one new write proves the
        // minus sent none.
        on(dashboard.gaugeLayout, PowerLevelButton.POWER_LEVEL_MINUS_BUTTON).performClick();
        // The tuner takes the app's writes in order: once the + press arrives, a - write would have too
        on(dashboard.gaugeLayout, PowerLevelButton.POWER_LEVEL_PLUS_BUTTON).performClick();
        TunerHarness.waitFor("level 1", () -> SimulatedTuner.get(MainActivity.POWER_LEVEL_AID)[0] == 1);
        assertEquals(writes + 1, SimulatedTuner.writes().size());

        // A viZion build on a Smarty vehicle steps by five, still not below zero
        MainActivity.smarty = true;
        // From 1 a step of five would reach -4, so the one write leaves the level at 0.
        on(dashboard.gaugeLayout, PowerLevelButton.POWER_LEVEL_MINUS_BUTTON).performClick();
        TunerHarness.waitFor("the write", () -> SimulatedTuner.writes().size() == writes + 2);
        assertEquals(0, SimulatedTuner.get(MainActivity.POWER_LEVEL_AID)[0]);
    }
}
