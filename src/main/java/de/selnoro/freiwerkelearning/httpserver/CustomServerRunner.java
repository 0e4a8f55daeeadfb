/*
 * Holds at most one static HTTPDServer and starts it on a given port. Each startServer call stops
 * any previous server first, so repeated calls never leave two servers running.
 */
package de.selnoro.freiwerkelearning.httpserver;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.util.ServerRunner;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Hilfsklasse zum starten und stoppen des NanoHTTPD Server
 */
public class CustomServerRunner {

    private static HTTPDServer currentServer;

    private final static Logger LOG;

    static {
        // The logger's name is only used as the Android log tag.
        LOG = Logger.getLogger(ServerRunner.class.getName());
    }

    public static void startServer(Context context, int port) {
        if (currentServer != null) currentServer.stop();
        currentServer = new HTTPDServer(context, port);
        try {
            // Uses a 20000 ms socket read timeout and a non-daemon listener thread.
            currentServer.start(20000, false);
            Log.i(LOG.getName(), "HTTPDServer started!");
        } catch (IOException ioe) {
            System.err.println("Couldn't start HTTPD server:\n" + ioe);
            // A failed start ends the whole app process.
            System.exit(-1);
        }
    }
}
