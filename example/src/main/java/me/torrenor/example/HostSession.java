package me.torrenor.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One host session under Robolectric (run by ExampleHost): the Host for host.user, then one
 * CGSDKClient call per line of standard input. Between lines the main looper runs with its clock
 * following real time, so alarms fire when due.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {

    private static final String END = "\u0000";

    @Test
    public void session() throws Exception {
        String user = System.getProperty("host.user");
        Host host = new Host(System.getProperty("cg.server", "http://127.0.0.1:7300"), user, System.getProperty("host.session"));
        System.out.println("host " + user + " ready");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "host-stdin");
        reader.setDaemon(true);
        reader.start();

        for (String line = ""; !END.equals(line); line = lines.poll(10, TimeUnit.MILLISECONDS)) {
            if (line != null && !line.trim().isEmpty()) {
                host.call(line.trim());
            }
            host.pump();
        }
    }
}
