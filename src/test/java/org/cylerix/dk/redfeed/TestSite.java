/*
 * Runs one SiteServer per test class, publishes its URL in the redfeed.base_url property, and
 * stops it after the class; after each test it waits until no other thread runs app code, then
 * drains the main looper. start reuses the port from the property so every server keeps the first
 * one's address.
 */
package org.cylerix.dk.redfeed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.net.URI;
import java.util.Arrays;

import siteserver.SiteServer;

/**
 * Starts the stand-in site server from its seed for one test class: a test class that extends this one has it running
 * as server for its tests. RedditAnonClient reads the base URL once per JVM, so every later server listens on the port
 * of the first.
 */
public class TestSite {
    protected static SiteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Lets the app's background work of the test end, and its answers reach the main thread while the test's screens
     * still stand. An answer left over would run in the next test's set-up, before Robolectric has its app again.
     */
    @After
    public void awaitBackgroundWork() throws Exception {
        // Polls every live thread's stack and ends once no thread but this one has a frame from an
        // org.cylerix class.
        AppStart.await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(frame -> frame.getClassName().startsWith("org.cylerix."))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SiteServer start() throws Exception {
        String known = System.getProperty("redfeed.base_url");
        // With no property yet, port 0 lets the server pick any free port; later a URL without a
        // port gives -1, which max turns into 0.
        SiteServer server = SiteServer.start(known == null ? 0 : Math.max(0, URI.create(known).getPort()), "stubs/siteserver/seed.json");
        // The property is set from the running server, so a chosen free port is what later starts
        // reuse.
        System.setProperty("redfeed.base_url", server.url());
        return server;
    }
}
