/*
 * Fetches the logged-in employee's bookings from the server and shows them in a list. onCreateView
 * returns the list while it is still empty and queues a GET on the app-wide Volley queue. When the
 * reply arrives, the list gets an adapter built from the parsed bookings. A failure only shows a
 * toast and leaves the list without an adapter.
 */
package com.lanrilio.lagerapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanrilio.lagerapp.dummy.User;

/**
 * Lists the logged-in user's bookings; each can be undone through BookingItemAdapter.
 */
public class BookingsFragment extends Fragment {

    public BookingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root is the ListView itself, so it serves as the whole fragment view. It is
        // final because both listeners below fill it in after this method has returned.
        final ListView lvBookings = (ListView) inflater.inflate(R.layout.fragment_bookings, container, false);

        LogoutTimer.Reset();
        RequestQueue queue = VolleySingleton.getInstance(this.getContext()).getRequestQueue();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        String host = sharedPref.getString("hostname", "");
        String port = sharedPref.getString("port", "8080");
        String url = "http://" + host + ":" + port + "/bookings?employee=" + Integer.toString(User.ID);

        // Volley delivers both listeners on the main thread, so they may touch the list directly.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONBooking b = new JSONBooking(response);
                // b.Items is read only after parseJSON has run on the response.
                b.parseJSON();

                // The list's context is the activity's, also after Back: the adapter opens an AlertDialog
                lvBookings.setAdapter(new BookingItemAdapter(lvBookings.getContext(), b.Items));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast toast = Toast.makeText(lvBookings.getContext(), "Buchungen nicht abrufbar, Verbindung pr\u00fcfen", Toast.LENGTH_LONG);
                toast.show();
            }
        });

        // The request runs on Volley's own threads, so this method returns the list before any
        // reply has come in.
        queue.add(request);

        return lvBookings;
    }
}
