/*
 * Starts the example: the stand-in servers from stubs/ on 127.0.0.1 (HTTP 8080, socket.io 8081),
 * the library pointed at them, then the example host app under Robolectric (ExampleRun).
 */
package example;

import org.junit.runner.JUnitCore;

import stubs.StandInServer;

public final class Main {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        final StandInServer server = StandInServer.start(8080, 8081);
        // Set before the run starts, so the property is in place whenever it is read.
        System.setProperty("im.crisp.client.settings.url", server.settingsUrl());
        System.out.println("Stand-in servers up; operator API: " + server.httpUrl() + "operator/sessions");
        // Blocks until ExampleRun ends, which needs an interrupt. The servers are stopped only
        // after that.
        JUnitCore.runClasses(ExampleRun.class);
        server.stop();
    }
}
