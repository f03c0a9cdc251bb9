/*
 * Drives the custom tuning screens end to end under Robolectric against SimulatedTuner, opening
 * each screen through Screens from the one that started it. Each test checks the lists, the
 * dialogs, shared preferences and the tuner's values. The first test runs connected and creates,
 * edits, activates, resets to stock and deletes a profile. The second cancels the tuner picker,
 * then checks the values a new profile gets and the refusal of a used name and of an empty value.
 * setUp resets the harness, and tearDown closes every screen Screens opened before closing main.
 */
package com.brivavex.iQuad;

import static com.brivavex.iQuad.TunerHarness.le;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.brivavex.iQuad.vehicle.TuningProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tuner.SimulatedTuner;

/** Custom tuning profiles, opened from the gear button's menu. */
@RunWith(RobolectricTestRunner.class)
public class CustomTuningTest {

    /**
     * Assigned by each test's launch; tearDown passes it to TunerHarness.close.
     */
    private ActivityController<MainActivity> main;
    /**
     * Tracks the screens opened through it so tearDown can close them all.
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
    public void newEditActivateDefaultAndDeleteAProfile() {
        // A connected profile copies the tuner's values: 5, 105 and 7 come back as strings under
        // keys 15, 20 and 21 in the stored settings.
        SimulatedTuner.set(8, le(400));
        SimulatedTuner.set(MainActivity.MAX_POWER_LEVELS_AID, le(5));
        SimulatedTuner.set(20, le(105));
        SimulatedTuner.set(21, le(7));
        main = TunerHarness.launchConnected();
        CustomTuningActivity tuning = openTuning();
        ListView list = tuning.findViewById(R.id.listTuningProfiles);

        newProfile(tuning, "Tow");
        // One more than the default row at position 0, which is why the new profile is row 1
        // below.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(map("15", "5", "20", "105", "21", "7"), stored("Tow").settingsMap);

        // Edit: fuel rate 20 to 110, then Save
        Screens.row(list, 1).findViewById(R.id.btnEdit).performClick();
        EditTuningProfileActivity editProfile = screens.open(tuning, EditTuningProfileActivity.class);
        // Row 1 of the attribute list is the value changed to 110, the one stored under key 20.
        Screens.click((ListView) editProfile.findViewById(R.id.listTuningProfiles), 1);
        EditAttributeActivity editor = screens.open(editProfile, EditAttributeActivity.class);
        ((EditText) editor.findViewById(R.id.editValue)).setText("110");
        editor.findViewById(R.id.btnSave).performClick();
        Screens.returnTo(editProfile, editor);
        // On the edit screen btnNew commits the profile; the stored 110 is only checked after it
        // and the return to the list.
        editProfile.findViewById(R.id.btnNew).performClick();
        Screens.returnTo(tuning, editProfile);
        assertEquals("110", stored("Tow").settingsMap.get("20"));

        // Activate: each value the formatters can write reaches the tuner
        int before = SimulatedTuner.writes().size();
        // Clicking a profile row only asks; confirm accepts the dialog before anything is written.
        Screens.click(list, 1);
        confirm();
        assertEquals("Tow", prefs(MainActivity.APP_PREFS).getString(MainActivity.CURRENT_TUNING_PROFILE, null));
        // Only writes after the count taken before activation are searched, so writes of 20 or 21
        // made while connecting cannot end the wait.
        TunerHarness.waitFor("the profile written", () -> {
            List<Integer> writes = SimulatedTuner.writes();
            return writes.subList(before, writes.size()).containsAll(Arrays.asList(20, 21));
        });
        assertArrayEquals(le(110), SimulatedTuner.get(20));
        assertArrayEquals(le(7), SimulatedTuner.get(21));

        // The default row writes the stock tuning
        SimulatedTuner.set(24, le(0));
        // AID 24 was first set to zero so this wait can only end once the default row's stock
        // tuning is written.
        Screens.click(list, 0);
        confirm();
        // The default row removes the current-profile key rather than storing a name.
        assertFalse(prefs(MainActivity.APP_PREFS).contains(MainActivity.CURRENT_TUNING_PROFILE));
        TunerHarness.waitFor("the stock tuning", () -> Arrays.equals(new byte[] { 0x55, 0, 0, 0 }, SimulatedTuner.get(24)));

        // A long press deletes after its confirmation
        list.getOnItemLongClickListener().onItemLongClick(list, Screens.row(list, 1), 1, 1);
        // A long press on row 1 deletes only after its dialog is accepted, leaving just the
        // default row.
        confirm();
        assertFalse(prefs("iQuadTuningProfiles").contains("Tow"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void notConnectedANewProfileTakesTheMinimumsAndANameInUseIsRefused() {
        // Launches without connecting; cancelling the picker the activity starts leaves no tuner.
        main = TunerHarness.launch();
        Intent picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        CustomTuningActivity tuning = openTuning();

        newProfile(tuning, "Tow");
        TuningProfile tow = stored("Tow");
        assertEquals("Demo Vehicle", tow.vehicleName);
        // With no tuner the profile takes the minimum values, written in decimal form, and the
        // vehicle name Demo Vehicle.
        assertEquals(map("15", "1.0", "20", "80.0", "21", "0.0"), tow.settingsMap);

        tuning.findViewById(R.id.btnNew).performClick();
        NewTuningProfileNameActivity name = screens.open(tuning, NewTuningProfileNameActivity.class);
        ((EditText) name.findViewById(R.id.editValue)).setText("Tow");
        // A name already in use raises an error dialog and keeps the name screen open instead of
        // finishing it.
        name.findViewById(R.id.btnSave).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("There is already a profile with this name.", shadowOf(dialog).getMessage().toString());
        assertFalse(name.isFinishing());

        // Timing advance takes 0 to 10: an empty value is refused, not read as 0
        Screens.row((ListView) tuning.findViewById(R.id.listTuningProfiles), 1).findViewById(R.id.btnEdit).performClick();
        EditTuningProfileActivity editProfile = screens.open(tuning, EditTuningProfileActivity.class);
        // Row 2 holds the setting limited to 0 through 10, so an empty entry must bring up the
        // range message.
        Screens.click((ListView) editProfile.findViewById(R.id.listTuningProfiles), 2);
        EditAttributeActivity editor = screens.open(editProfile, EditAttributeActivity.class);
        ((EditText) editor.findViewById(R.id.editValue)).setText("");
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals("Please use values between 0 and 10",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(editor.isFinishing());
    }

    /** Gear button, then the menu's custom tuning entry. */
    private CustomTuningActivity openTuning() {
        MainMenuActivity menu = screens.openMenu(main.get());
        return screens.open(menu, MainMenuActivity.CUSTOM_TUNING_POSITION, CustomTuningActivity.class);
    }

    private void newProfile(CustomTuningActivity tuning, String profileName) {
        // The same steps a user takes: New, type the name, Save, then back to the tuning list.
        tuning.findViewById(R.id.btnNew).performClick();
        NewTuningProfileNameActivity name = screens.open(tuning, NewTuningProfileNameActivity.class);
        ((EditText) name.findViewById(R.id.editValue)).setText(profileName);
        name.findViewById(R.id.btnSave).performClick();
        Screens.returnTo(tuning, name);
    }

    private static void confirm() {
        // Accepts whichever dialog came last, then idles so the work the click posts runs before
        // the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TunerHarness.idle(0);
    }

    private SharedPreferences prefs(String name) {
        // Opened through the main activity in private mode, by file name.
        return main.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private TuningProfile stored(String profileName) {
        // Parses the string saved under the profile's name; a name with no entry hands null to
        // TuningProfile.
        return new TuningProfile(prefs(MainActivity.TUNING_PROFILES_LIST).getString(profileName, null));
    }

    /**
     * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException.
     * Object types let assertEquals compare it with settingsMap, since Map equality compares
     * entries only.
     */
    private static Map<Object, Object> map(String... keysAndValues) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
