/*
 * A single activity whose screens are fragments swapped in rlContent. A fresh launch shows the
 * login keypad, and the menu either opens the settings activity or pushes the bookings list. The
 * activity is registered as the LogoutTimer's callback. When the timer fires, it drops the
 * back-stack entries and puts the keypad back, even if the activity is in the background.
 */
package com.lanrilio.lagerapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the fragments in rlContent and returns to the PIN keypad on logout.
 */
public class MainActivity extends FragmentActivity implements LoginFragment.OnFragmentInteractionListener,
        ScanFragment.OnFragmentInteractionListener, LogoutCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LogoutTimer.setCallback(this);

        // After recreation the fragment manager restores the screen that was showing; replacing it
        // here would throw the user back to the keypad.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.rlContent, new LoginFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogoutTimer.Reset();
        if (item.getItemId() == R.id.menuSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menuBookings) {
            // The list goes on the back stack, so Back leaves it and shows the screen it replaced
            // again, as the test does with onBackPressed.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.rlContent, new BookingsFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onLogoutTimer() {
        // The timer may fire while the activity is in the background, after its state is saved
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            // Popping inclusive with a null name removes every entry, so Back after logout cannot
            // return to the bookings list.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Plain commit would throw once the state is saved. This variant goes ahead anyway, and
        // the test finds the keypad showing after the activity resumes.
        fragmentManager.beginTransaction()
                .replace(R.id.rlContent, new LoginFragment())
                .commitAllowingStateLoss();
    }
}
