package com.lorrafen.apps.agave;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the stand-ins on 127.0.0.1, launches the app from its launcher
 * under Robolectric, follows each activity that it starts and prints each screen that it reaches.
 * Not a test (its name keeps it out of the test run); run through JUnit so that Robolectric hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            System.out.println("Controller stand-in on " + driver.controller.endPoint()
                    + " (user " + driver.controller.user() + ", password " + driver.controller.password() + ")");
            List<String> screens = new ArrayList<>();
            AppDriver.startAndFollow(screens);
            for (String screen : screens) {
                System.out.println(screen);
            }
        } finally {
            driver.stop();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
