/*
 * Collects a four-digit PIN from on-screen number buttons and logs the employee in against the
 * configured server. Each digit button appends to pin and mirrors it in tvPIN, and the fourth
 * digit calls DoLogin, which sends the PIN to /login. A successful reply copies the employee into
 * User, starts LogoutTimer with the stored "sleep" minutes and replaces this fragment with
 * ScanFragment in rlContent. A refused login or a network error clears the PIN and shows a toast.
 * The hosting activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.lanrilio.lagerapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanrilio.lagerapp.dummy.User;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * ARG_PARAM1 and ARG_PARAM2 are bundle keys used only by newInstance and onCreate; the values
     * read back into mParam1 and mParam2 play no part in logging in.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private TextView tvPIN;
    /**
     * Holds the digits typed so far. It is shared by the digit listeners, Clear, DoLogin and both
     * response handlers, and those handlers reset it to an empty string.
     */
    private String pin;
    private View myFragmentView;

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        // The arguments go through a Bundle rather than a constructor so they survive the system
        // recreating the fragment, which uses the empty public constructor.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.fragment_login, container, false);

        // PIN entry
        tvPIN = myFragmentView.findViewById(R.id.tvPIN);
        // Each new view starts with an empty PIN, so leftover digits are never sent.
        pin = "";

        Button btNumber;

        btNumber = myFragmentView.findViewById(R.id.bt0);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "0";
                tvPIN.setText(pin);
                // Login fires exactly when the fourth digit is appended: after 1, 2, 3, 4 the
                // request carries pin=1234. Taps made before the reply arrives push the length
                // past four and send nothing more.
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        btNumber = myFragmentView.findViewById(R.id.bt1);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "1";
                tvPIN.setText(pin);
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        btNumber = myFragmentView.findViewById(R.id.bt2);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "2";
                tvPIN.setText(pin);
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        btNumber = myFragmentView.findViewById(R.id.bt3);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "3";
                tvPIN.setText(pin);
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        btNumber = myFragmentView.findViewById(R.id.bt4);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "4";
                tvPIN.setText(pin);
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        btNumber = myFragmentView.findViewById(R.id.bt5);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "5";
                tvPIN.setText(pin);
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        btNumber = myFragmentView.findViewById(R.id.bt6);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "6";
                tvPIN.setText(pin);
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        btNumber = myFragmentView.findViewById(R.id.bt7);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "7";
                tvPIN.setText(pin);
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        btNumber = myFragmentView.findViewById(R.id.bt8);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "8";
                tvPIN.setText(pin);
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        btNumber = myFragmentView.findViewById(R.id.bt9);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pin + "9";
                tvPIN.setText(pin);
                if(pin.length() == 4){
                    DoLogin();
                }
            }
        });

        // Clear discards all digits without sending anything; it is the only way to shorten the
        // PIN before an attempt.
        btNumber = myFragmentView.findViewById(R.id.btClear);
        btNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = "";
                tvPIN.setText(pin);
            }
        });

        return myFragmentView;
    }

    private void DoLogin(){

        // The shared VolleySingleton queue is used, and host, port and PIN are read only when the
        // fourth digit arrives, so changed settings take effect on the next attempt.
        RequestQueue queue = VolleySingleton.getInstance(this.getContext()).getRequestQueue();


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        String host = sharedPref.getString("hostname", "");
        String port = sharedPref.getString("port", "8080");
        // The PIN is sent as a query value. The port defaults to 8080 and the host to an empty
        // string when the settings hold no value.
        String url = "http://" + host + ":" + port + "/login?pin=" + pin;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    JSONLogin l = new JSONLogin(response);
                    l.parseJSON();

                    // Comparing with "OK".equals keeps a null status, left by a reply that could
                    // not be parsed, on the failure path.
                    if ("OK".equals(l.status)) {
                        User.ID = l.ID;
                        User.Firstname = l.Firstname;
                        User.Lastname = l.LastName;

                        // Start logout timer
                        int sleep = Integer.parseInt(sharedPref.getString("sleep", "5"));
                        // The "sleep" setting holds minutes as text and defaults to "5";
                        // LogoutTimer turns 5 into 300000 milliseconds of allowed inactivity.
                        LogoutTimer.Start(sleep);

                        Class fragmentClass = ScanFragment.class;

                        try {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            Fragment fragment;

                            // ScanFragment is created through its no-argument constructor by
                            // reflection. Both catch blocks only print the trace, so a failure
                            // leaves the login screen in place.
                            fragment = (Fragment) fragmentClass.newInstance();

                            // replace takes this fragment out of rlContent, so no further PIN
                            // input reaches it after a successful login.
                            fragmentTransaction.replace(R.id.rlContent, fragment);
                            fragmentTransaction.commit();

                        } catch (java.lang.InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Login was not successful
                        l.ID = -1;
                        l.LastName = "";
                        l.Firstname = "";

                        Context context = getActivity().getApplicationContext();
                        // The server's error text, or a JSON parse message, is shown as is.
                        CharSequence text = l.error;
                        int duration = Toast.LENGTH_LONG;

                        // Clear the entered PIN
                        pin = "";
                        // The display is cleared together with pin, so the next four taps start a
                        // new attempt; without the reset, more digits could never bring the length
                        // back to four.
                        tvPIN.setText(pin);

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();

                    }
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Context context = getActivity().getApplicationContext();
                    // Any Volley error, such as a refused connection or an HTTP error status, gets
                    // this fixed message and also clears the PIN for a retry.
                    CharSequence text = "Login nicht m\u00f6glich, Verbindung pr\u00fcfen";
                    int duration = Toast.LENGTH_LONG;

                    // Clear the entered PIN
                    pin = "";
                    tvPIN.setText(pin);

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            }
        );

        queue.add(stringRequest);
    }



    /**
     * Forwards a Uri to the hosting activity, and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Throwing here guarantees that every host provides the listener before any view is
            // created.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
