/*
 * Holds one app-wide timing constant, the default geocheck buffer.
 */
package com.jalvatro;

public class Constants {
    /** Default geocheck buffer in milliseconds: the next check runs this long before the window closes. */
    public static final long TIME_GAP_FOR_GEO_CHECK = 30000L;
}
