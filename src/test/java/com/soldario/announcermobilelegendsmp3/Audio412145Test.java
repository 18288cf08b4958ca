/*
 * Runs the shared audio-screen checks of AudioScreenTestBase against the Audio412145 activity.
 */
package com.soldario.announcermobilelegendsmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio412145Test extends AudioScreenTestBase {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio412145.class;
    }
}
