/*
 * Drives the launcher as a user to check two routes out of an app shortcut. Dropping a drawer app
 * on the delete zone starts the system details page for its package. The edit dialog's market
 * entry starts a URI made of the market prefix and the package. The second test checks the toast
 * shown when no activity can take that URI.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 17: an app's info page from the delete zone, and its market page from the edit dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest extends HomeUser {

    @Test
    public void aDrawerAppOnTheDeleteZoneOpensItsInfoAndTheEditDialogItsMarketPage() {
        touch(launcher.findViewById(R.id.middle_dial_button), false);
        delete(withText(launcher.findViewById(R.id.dial_bar_content_grid), CALCULATOR));
        idle();
        Intent info = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.android.calculator2", info.getDataString());
        // Dropping from the drawer opens the details page but leaves the desktop shortcut in
        // place.
        assertNotNull(onDesktop(CALCULATOR));

        touch(onDesktop(CALCULATOR), true);
        choose(launcher.getString(R.string.edit_shortcut_action_android_market));
        assertEquals(launcher.getString(R.string.sku_market_prefix) + "com.android.calculator2",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAMarketTheMarketEntrySaysSo() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves, so the market entry has to fall back to the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        touch(onDesktop(CALCULATOR), true);
        choose(launcher.getString(R.string.edit_shortcut_action_android_market));
        assertEquals(launcher.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }
}
