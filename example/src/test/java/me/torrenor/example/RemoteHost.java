/*
 * Starts a second JVM that runs a given main class with a user name, and talks to it through its
 * standard streams. The child gets the server URL as the cg.server property and the same class
 * path as the test. A daemon thread copies every line the child prints into printed, with standard
 * error merged in. Tests send a line with call(), poll printed with await() while the local host
 * keeps pumping, and kill the child with close().
 */
package me.torrenor.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A second example host in a process of its own (the SDK is one per process), for the other side of
 * a job: its lines of standard input are CGSDKClient calls, and what it prints is kept in printed.
 */
public class RemoteHost implements AutoCloseable {

    /**
     * Synchronized because the reader thread adds lines while await, and tests on other threads,
     * read or clear the list.
     */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final Process process;
    private final Writer in;

    public RemoteHost(String serverUrl, String user) throws Exception {
        this(serverUrl, user, ExampleHost.class);
    }

    /** The host that main's main(USER) starts, e.g. one that plays a host's page too (SlidePeer). */
    public RemoteHost(String serverUrl, String user, Class<?> main) throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false", "-Dcg.server=" + serverUrl,
                "-cp", System.getProperty("java.class.path"), main.getName(), user)
                .redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Runs until the child closes its output, usually when close() kills it, so lines are kept
        // for the object's whole life.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    printed.add(line);
                }
            } catch (Exception ignored) {
                // the process has ended
            }
        }, "remote-" + user);
        // A daemon thread, so a child that never exits cannot keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Each call is one line, flushed at once so the child sees it without waiting for a buffer to
     * fill.
     */
    public void call(String line) throws Exception {
        in.write(line + "\n");
        in.flush();
    }

    /** Waits, while the local host pumps, until this host has printed a line containing text. */
    public boolean await(Host local, String text, long timeoutMs) throws Exception {
        // Checks about every 10 ms until the deadline; any matching line since the last clear
        // counts, even one printed before this call.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            local.pump();
            // Holds the list's lock while looping, because iterating a synchronized list is not
            // locked by the list itself.
            synchronized (printed) {
                for (String line : printed) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
