/*
 * Static, app-wide values for host, port and minutes before logout.
 */
package com.lanrilio.lagerapp;

public class Settings {
    public static String Hostname;
    public static int Port;
    public static int MinutesToLogout;
}
