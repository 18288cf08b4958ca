/*
 * Checks that Robolectric starts the process with AndromoApplication and that its static
 * getAppContext returns that very instance.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void startingTheAppMakesItsContextAvailable() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // assertSame requires the identical object, not merely an equal one.
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
    }
}
