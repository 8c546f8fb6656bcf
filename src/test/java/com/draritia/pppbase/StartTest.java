/*
 * Starts TabsFragmentActivity through Robolectric and checks its four tab fragments and tab count.
 * It then sets acceptedTosVersion in AppState, destroys the activity and starts a second one to
 * see the value read back.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** J1: the launcher starts with four tabs, and a state saved by AppState.save is read by the next start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithFourTabsAndKeepsItsState() {
        ActivityController<TabsFragmentActivity> first = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        // Idling the main looper runs posted work, so the tab fragments exist before they are
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        TabsFragmentActivity activity = first.get();
        for (String tab : new String[] {"Protocols", "Favorites", "Contacts", "Settings"})
            assertNotNull(tab, activity.getSupportFragmentManager().findFragmentByTag(tab));
        assertEquals(4, activity.tabHost.getTabWidget().getTabCount());

        AppState.getInstance().acceptedTosVersion = "2026-01-01";
        // Destroying the first activity must write state.plist and remove its content observer on
        // the rotation setting.
        first.pause().stop().destroy();
        assertTrue(new File(activity.getFilesDir(), "state.plist").isFile());
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty());   // the rotation observer goes too

        // The second start reads state.plist back, so the version set before destroy returns.
        Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        assertEquals("2026-01-01", AppState.getInstance().acceptedTosVersion);
    }
}
