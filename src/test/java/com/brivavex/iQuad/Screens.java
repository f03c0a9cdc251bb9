package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens a test opens from the dashboard. Robolectric does not launch the activities an
 * activity starts: each is built from the intent its caller started, and its result handed back.
 */
class Screens {

    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Taps the dashboard's gear button and builds the menu it starts. */
    MainMenuActivity openMenu(MainActivity main) {
        ViewGroup dashboard = main.theLayout;
        dashboard.getChildAt(dashboard.getChildCount() - 1).performClick();
        return open(main, MainMenuActivity.class);
    }

    /** Clicks the menu's row and builds the screen it starts. */
    <T extends Activity> T open(MainMenuActivity menu, int row, Class<T> type) {
        return open(menu, menu.getListView(), row, type);
    }

    /** Clicks the row and builds the screen it starts. */
    <T extends Activity> T open(Activity from, ListView list, int row, Class<T> type) {
        click(list, row);
        return open(from, type);
    }

    /** Builds the activity the caller started last, which must be of the given type. */
    <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        TunerHarness.idle(0);
        return screen.get();
    }

    /** Destroys the screens, newest first. */
    void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--)
            opened.get(i).destroy();
    }

    static void returnTo(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        TunerHarness.idle(0);
    }

    static void click(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        TunerHarness.idle(0);
    }

    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
