package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-3 and 23: the app starts from its launcher and signs in to the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private AppDriver driver;

    @Before
    public void startStandIns() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stopStandIns() {
        driver.stop();
    }

    @Test
    public void freshInstallEndsOnTheLoginScreenAndSignsIn() {
        Activity login = AppDriver.startAndFollow(null);
        assertEquals(LoginActivity.class, login.getClass());

        Activity home = driver.signIn(login);
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(driver.controller.requests().toString(), driver.controller.requests().toString().contains("/rest/nodes"));
    }
}
