// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
package com.integrien.alive.common.adapter3;

public class Logger {
    private final java.util.logging.Logger logger;

    public Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String message) {
        logger.fine(message);
    }
}
