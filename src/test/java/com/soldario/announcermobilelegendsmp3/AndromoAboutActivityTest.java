/*
 * Checks under Robolectric that the about screen shows the app's title and texts, hides its
 * optional sections, and closes on Up.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {

    @Test
    public void showsTheAppsTextsUnderItsTitleAndUpClosesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndromoAboutActivity.class);
        // setup() drives the activity through create, start and resume, so its views are filled in
        // before the checks.
        ActivityController<AndromoAboutActivity> controller = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup();
        AndromoAboutActivity activity = controller.get();

        assertEquals("About Announcer Audio", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(activity, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(activity, R.id.app_developer));
        assertEquals("Build 5.1.2/460", text(activity, R.id.build_version));
        assertEquals("Copyright © 2018", text(activity, R.id.copyright));
        // The custom text, banner and analytics notice are all expected hidden in this build.
        assertEquals(View.GONE, activity.findViewById(R.id.custom_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.andromo_banner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.analytics_notice).getVisibility());

        // A menu item with android.R.id.home stands for the action bar's Up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    /**
     * Fails with a cast or null error if the id is missing or is not a TextView.
     */
    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
