package com.bradanix;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The start command (README): runs the app under Robolectric, the Android host here. It asserts nothing. */
public final class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartRun.class);
        if (!result.wasSuccessful()) {
            result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        }
        // The exit code is 0 only when the run passed, so the start command can report failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
