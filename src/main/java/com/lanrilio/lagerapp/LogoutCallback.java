/*
 * Lets a screen react when LogoutTimer has logged the user out for inactivity.
 */
package com.lanrilio.lagerapp;

interface LogoutCallback {
    void onLogoutTimer();
}
