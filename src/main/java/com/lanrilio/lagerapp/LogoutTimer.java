/*
 * Logs the user out after a period of inactivity. Start records the current time and polls every
 * 100 ms, Reset moves the last-action time forward, and setCallback supplies the listener that is
 * notified after User.logout.
 */
package com.lanrilio.lagerapp;

import android.os.Handler;

import com.lanrilio.lagerapp.dummy.User;

import java.util.Date;

public class LogoutTimer {

    private static Handler fHandler;
    private static Date fLastAction;
    private static LogoutCallback fCallback;
    private static int sleep;

    public static void Reset() {
        fLastAction = new Date();
    }

    public static void Start(int aMinutes) {

        // Set Last Action to now
        fLastAction = new Date();

        // Set sleep time in milliseconds
        sleep = aMinutes * 60 * 1000;

        // Start logout timer
        final Runnable r = new Runnable() {
            public void run() {
                if(User.ID > 0){
                    Date dt = new Date();
                    // With Start(5), sleep is 300000 ms, so logout happens once that long passes
                    // without a Reset, and only while User.ID is above zero.
                    if((dt.getTime() - fLastAction.getTime()) >= sleep){
                        User.logout();

                        fCallback.onLogoutTimer();
                    }
                }
                fHandler.postDelayed(this, 100);
            }
        };
        // new Handler() binds to the calling thread's looper, so Start must run on a thread that
        // has one, such as the main thread.
        fHandler = new Handler();
        fHandler.postDelayed(r, 100);
    }

    public static void setCallback(LogoutCallback aCallback) {
        fCallback = aCallback;
    }
}
