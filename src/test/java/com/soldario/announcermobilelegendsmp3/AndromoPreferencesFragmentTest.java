/*
 * Checks that AndromoPreferencesFragment can be attached to a plain, already resumed
 * FragmentActivity and reaches the resumed state.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoPreferencesFragmentTest {

    @Test
    public void isAddedToAnActivityAndResumed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();

        // commitNow runs the transaction synchronously, so the checks below see the fragment
        // already added and, because the host is resumed, already resumed.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        assertTrue(fragment.isAdded());
        assertTrue(fragment.isResumed());
    }
}
