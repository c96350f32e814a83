package net.brinevio.evac;

/**
 * Set at start when the device has no touch screen (feature 3).
 */
final class Fade {
    static boolean enabled;
}
