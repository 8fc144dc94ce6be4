/*
 * Static logging hooks with empty bodies; calling them has no effect.
 */
package cz.renvilin.rychlost;

public abstract class DebugLog {
    public static void log(String message) {

    }

    public static void logWarning(String message) {

    }

    public static void flush() {

    }
}
