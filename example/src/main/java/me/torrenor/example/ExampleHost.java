/*
 * Checks the arguments, passes the user and the session to HostSession through system properties,
 * runs it with JUnitCore, prints any failure traces and exits with the outcome.
 */
package me.torrenor.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The example host's start: ExampleHost USER [SESSION]. It runs HostSession under Robolectric,
 * which boots the SDK, logs USER in and then takes one CGSDKClient call per line of standard input.
 */
public class ExampleHost {

    public static void main(String[] args) {
        // Exit codes: 2 for wrong usage, 1 for a failed run, 0 for a successful one.
        if (args.length < 1) {
            System.err.println("usage: ExampleHost USER [SESSION]");
            System.exit(2);
        }
        System.setProperty("host.user", args[0]);
        // Without SESSION the session is the user plus "-session", e.g. alice gives alice-session.
        System.setProperty("host.session", args.length > 1 ? args[1] : args[0] + "-session");
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The SDK's own threads would keep the process alive after standard input ends.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
