/*
 * Keeps one user's ID and names in static fields shared program-wide, which logout resets.
 */
package com.lanrilio.lagerapp.dummy;

public class User {
    public static int ID;
    public static String Firstname;
    public static String Lastname;

    public static void logout() {
        ID = -1;
        Firstname = "";
        Lastname = "";

    }
}
