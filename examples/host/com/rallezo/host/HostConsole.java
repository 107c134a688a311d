package com.rallezo.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The host console: starts the launcher activity under Robolectric (Android's host here) and does the
 * Godot UI's part, reading lines such as {@code Bridge.add_folder /sdcard/roms} from a file given as the
 * first argument, or from standard input.
 */
public final class HostConsole {
    private HostConsole() {
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("host.script", args[0]);
        Result result = new JUnitCore().run(Request.method(HostSession.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println("host console failed: " + failure.getMessage());
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
