/*
 * Runs the scan screen: a barcode typed or scanned into edBarcode and ended with ENTER is looked
 * up on the server, and a found article becomes currentArticle and unlocks the quantity, booking,
 * cancel and correction controls. The step buttons change the Quantity field, which doBookRequest
 * replaces with the parsed number in edQuantity before sending it as a GET booking for
 * currentArticle and User.ID. Host and port come from default SharedPreferences on every request,
 * and all server calls go through the shared Volley queue, whose callbacks update the same views
 * found through myFragmentView. Every user action first calls LogoutTimer.Reset. Cancel and a
 * successful booking both return the screen to the idle state with all controls but Book's
 * listener disabled.
 */
package com.lanrilio.lagerapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
 * {@link ScanFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ScanFragment extends Fragment {
    /**
     * Set in onAttach from the hosting context and cleared in onDetach, so it is non-null only
     * while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    private View myFragmentView;
    /**
     * Running amount that the step buttons add to or subtract from; it is a boxed Integer so
     * toString can fill edQuantity, and doBookRequest overwrites it with whatever number is in
     * edQuantity before booking.
     */
    private Integer Quantity = 0;
    /**
     * Article found by the last successful barcode lookup; null until then and set back to null
     * when a lookup fails with a network or server error. Book only calls doBookRequest while it
     * is non-null, because that method reads its ID.
     */
    private JSONArticle currentArticle = null;
    /**
     * Correction mode flag, toggled by btCorrect and sent as the correction parameter of a
     * booking; while true the step buttons stay disabled and a quantity of 0 may still be booked.
     */
    private boolean isCorrection = false;



    public ScanFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout once, keeps it in myFragmentView for every listener and server callback
     * to search, and wires all controls; the step buttons start disabled and are only enabled by a
     * successful lookup or by leaving correction mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_scan, container, false);

        //Send the barcode on ENTER
        final EditText ed = (EditText) myFragmentView.findViewById(R.id.edBarcode);
        // A hardware ENTER, as sent by a keyboard or a scanner in keyboard mode, arrives here with
        // actionId IME_NULL and a key event.
        ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                LogoutTimer.Reset(); //Reset the timer

                // Only the key-down half of an ENTER press sends the request, so one press
                // produces one lookup instead of one for the down and one for the up event. The
                // field is emptied right after sending, and a found article's barcode is shown as
                // its hint instead.
                if (actionId == EditorInfo.IME_NULL
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //Clicked on ENTER
                    //Get a reference to our fields
                    final EditText ed = (EditText) myFragmentView.findViewById(R.id.edBarcode);

                    //Send a barcode request to our server
                    doBarcodeRequest(ed.getText().toString());

                    //Clear the text field
                    ed.setText("");
                }
                //Hide the keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService can return null, and then hiding the keyboard is skipped rather
                // than throwing; the keyboard is hidden for every editor action, not just for
                // ENTER.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Returning true marks every editor action as handled, so the editor's own default
                // handling of the action does not also run.
                return true;

            }
        });
        //Set Focus
        ed.requestFocus();

        //Clear a zero Quantity on focus
        final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
        // Clearing a lone "0" on focus lets the user type a number directly, so focusing "0" and
        // typing 7 gives "7" instead of "07"; any other content is left as it is.
        edQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                LogoutTimer.Reset();
                if (hasFocus && edQuantity.getText().toString().equals("0")) {
                    edQuantity.setText("");
                }
            }
        });

        //Set the Username to the current logged in user
        TextView tvUser = (TextView) myFragmentView.findViewById(R.id.tvUsername);
        // Reads the static name fields of User, so they must already be filled by the login before
        // this view is created.
        tvUser.setText(User.Firstname + " " + User.Lastname);

        //Set button Click for Add 1
        Button btAdd1 = (Button) myFragmentView.findViewById(R.id.btAdd1);
        // Each step button changes Quantity, not the text in edQuantity, and then writes Quantity
        // back into the field. After a lookup sets Quantity to 0, pressing +10, +10 and -5 shows
        // 15; a number typed into the field by hand is replaced by the next step press, which
        // starts from Quantity.
        btAdd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutTimer.Reset();
                Quantity++; //adds one
                final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
                edQuantity.setText(Quantity.toString());
            }
        });

        //Set button Click for Add 5
        Button btAdd5 = (Button) myFragmentView.findViewById(R.id.btAdd5);
        btAdd5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutTimer.Reset();
                Quantity = Quantity + 5;
                final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
                edQuantity.setText(Quantity.toString());
            }
        });

        //Set button Click for Add 10
        Button btAdd10 = (Button) myFragmentView.findViewById(R.id.btAdd10);
        btAdd10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutTimer.Reset();
                Quantity = Quantity + 10;
                final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
                edQuantity.setText(Quantity.toString());
            }
        });

        //Set button Click for Sub 1
        Button btSub1 = (Button) myFragmentView.findViewById(R.id.btSub1);
        btSub1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutTimer.Reset();
                // No lower bound is applied: from 0 one press gives -1, which is booked as a
                // negative movement.
                Quantity--; //subtracts one
                final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
                edQuantity.setText(Quantity.toString());
            }
        });

        //Set button Click for Sub 5
        Button btSub5 = (Button) myFragmentView.findViewById(R.id.btSub5);
        btSub5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutTimer.Reset();
                Quantity = Quantity - 5;
                final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
                edQuantity.setText(Quantity.toString());
            }
        });

        //Set button Click for Sub 10
        Button btSub10 = (Button) myFragmentView.findViewById(R.id.btSub10);
        btSub10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutTimer.Reset();
                Quantity = Quantity - 10;
                final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
                edQuantity.setText(Quantity.toString());
            }
        });

        //Set buttons Enabled false
        btAdd1.setEnabled(false);
        btAdd5.setEnabled(false);
        btAdd10.setEnabled(false);
        btSub1.setEnabled(false);
        btSub5.setEnabled(false);
        btSub10.setEnabled(false);

        //Set Button Click for Book
        final Button btBook = (Button) myFragmentView.findViewById(R.id.btBook);
        // Pressing Book without a current article does nothing but move focus back to the barcode
        // field, so the next scan can be taken at once.
        btBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogoutTimer.Reset();
                if(currentArticle !=null) {
                    //Book everything to the Server
                    doBookRequest();
                }
                //Request Focus
                EditText editText = (EditText)myFragmentView.findViewById(R.id.edBarcode);
                editText.requestFocus();

            }
        });

        // Cancel puts the screen back into the idle state without contacting the server: quantity
        // 0, correction mode off, labels cleared and every action button disabled, Cancel
        // included.
        final Button btCancel = (Button) myFragmentView.findViewById(R.id.btCancelScan);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Set buttons Enabled false
                final Button bt = (Button) myFragmentView.findViewById(R.id.btAdd1);
                bt.setEnabled(false);
                final Button bt1 = (Button) myFragmentView.findViewById(R.id.btAdd5);
                bt1.setEnabled(false);
                final Button bt2 = (Button) myFragmentView.findViewById(R.id.btAdd10);
                bt2.setEnabled(false);
                final Button bt3 = (Button) myFragmentView.findViewById(R.id.btSub1);
                bt3.setEnabled(false);
                final Button bt4 = (Button) myFragmentView.findViewById(R.id.btSub5);
                bt4.setEnabled(false);
                final Button bt5 = (Button) myFragmentView.findViewById(R.id.btSub10);
                bt5.setEnabled(false);

                //Disable Correction Button
                final Button btCorrect = (Button) myFragmentView.findViewById(R.id.btCorrect);
                btCorrect.setEnabled(false);
                // Restores the default button look, because entering correction mode replaced the
                // background with a plain red color.
                btCorrect.setBackgroundResource(android.R.drawable.btn_default); //Reset the Button

                //Reset the Quantity
                Quantity = 0;
                final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
                edQuantity.setText("0");

                //Reset the Titles
                TextView tvCenter = (TextView) myFragmentView.findViewById(R.id.tvCenter);

                //Set Book to Buchen
                btBook.setText("Buchen");



                //Disable Button Book and Cancel
                btBook.setEnabled(false);
                btCancel.setEnabled(false);

                //Reset Correction mode
                tvCenter.setText("Bewegung");
                TextView tvArticle = (TextView) myFragmentView.findViewById(R.id.tvArticle);
                tvArticle.setText("");
                TextView tvQuantity = (TextView) myFragmentView.findViewById(R.id.tvQuantity);
                tvQuantity.setText("");
                // Leaving correction mode here means the next lookup enables the step buttons
                // again, as its response checks this flag.
                isCorrection = false;

                final EditText edBarcode = (EditText) myFragmentView.findViewById(R.id.edBarcode);
                edBarcode.setText("");
                // Hint, text and focus are reset together so the next scan goes straight into an
                // empty barcode field.
                edBarcode.setHint("Bereit zum Scannen");
                edBarcode.requestFocus();

            }
        });

        final Button btCorrect = (Button) myFragmentView.findViewById(R.id.btCorrect);
        // Toggles correction mode. The mode changes only the labels, the enabled step buttons and
        // the correction flag of the next booking; it does not reset Quantity or the text in
        // edQuantity.
        btCorrect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutTimer.Reset();
                TextView tvCenter = (TextView) myFragmentView.findViewById(R.id.tvCenter);

                //Toggle Correction Mode
                isCorrection = !isCorrection;
                //Set the Button Color and Book Text
                if(isCorrection)
                {
                    // The red background is the only visible sign on the button itself that
                    // correction mode is on; the default resource in the else branch undoes it.
                    btCorrect.setBackgroundColor(Color.RED);
                    btBook.setText("Korrektur Buchen");
                    tvCenter.setText("Lagerbestand");
                }
                else
                {
                    btCorrect.setBackgroundResource(android.R.drawable.btn_default);
                    btBook.setText("Buchen");
                    tvCenter.setText("Bewegung");
                }

                //Disable / Enable the Add/Subtract-Buttons
                btAdd1.setEnabled(!isCorrection);
                btAdd5.setEnabled(!isCorrection);
                btAdd10.setEnabled(!isCorrection);
                btSub1.setEnabled(!isCorrection);
                btSub5.setEnabled(!isCorrection);
                btSub10.setEnabled(!isCorrection);
            }
        });


        return myFragmentView;
    }

    /**
     * The host must implement OnFragmentInteractionListener; attaching to any other context throws
     * a RuntimeException, so a wrong host fails at once rather than later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Dropping the reference lets the detached host be released and keeps the fragment from
     * calling into it afterwards.
     */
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
        /**
         * Callback on the host activity, reached through mListener while the fragment is attached.
         */
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Sends an asynchronous GET lookup for barcode and returns at once; the result only shows up
     * later in the view through the Volley listeners below.
     */
    private void doBarcodeRequest(String barcode)
    {
        LogoutTimer.Reset();
        RequestQueue queue = VolleySingleton.getInstance(this.getContext()).getRequestQueue();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // Preferences are read again on each request, so a changed hostname or port applies to the
        // next scan without restarting the screen; port falls back to "8080" when unset.
        String host = sharedPref.getString("hostname","");
        String port = sharedPref.getString("port", "8080");
        // Uri.encode escapes the barcode, so characters such as space or & become percent escapes
        // and cannot end the query or add parameters; host and port are inserted unchanged.
        String url = "http://" + host + ":" + port + "/article?barcode=" + Uri.encode(barcode);



        // Volley delivers both listeners on the main thread, which is why they can change views
        // directly.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                //Parse the Article
                JSONArticle a = new JSONArticle(response);
                // An ID greater than 0 counts as found; an ID of 0 or below takes the not-found
                // branch even when the server answered successfully.
                a.parseJSON();

                //Did we find the Article?
                if(a.ID>0) {
                    //Fill in the article Description
                    TextView tv = (TextView) myFragmentView.findViewById(R.id.tvArticle);
                    tv.setText(a.Name);

                    //Fill in the article Quantity
                    TextView tv1 = (TextView) myFragmentView.findViewById(R.id.tvQuantity);
                    tv1.setText("Lagerbestand: " + a.Quantity.toString());

                    //Change the hint of the edit text
                    final EditText ed = (EditText) myFragmentView.findViewById(R.id.edBarcode);
                    // The barcode field was emptied after ENTER, so showing the article's barcode
                    // as the hint keeps it visible without blocking the next scan.
                    ed.setHint(a.Barcode);

                    //Reset our quantity
                    Quantity = 0;
                    // A new article always starts with quantity 0, so an amount stepped for the
                    // previous article is never booked on this one.
                    final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
                    edQuantity.setText("0");

                    //Store the current article
                    currentArticle = a;

                    //Enable Book Cancel and, outside correction mode, quantity buttons
                    Button btBook = (Button) myFragmentView.findViewById(R.id.btBook);
                    // Book, Cancel and Correct are enabled for every found article, whatever mode
                    // is on.
                    btBook.setEnabled(true);
                    Button btCancel = (Button) myFragmentView.findViewById(R.id.btCancelScan);
                    btCancel.setEnabled(true);
                    Button bt = (Button) myFragmentView.findViewById(R.id.btAdd1);
                    // Step buttons follow the correction flag, so a scan made while correction
                    // mode is on keeps them disabled.
                    bt.setEnabled(!isCorrection);
                    final Button bt1 = (Button) myFragmentView.findViewById(R.id.btAdd5);
                    bt1.setEnabled(!isCorrection);
                    final Button bt2 = (Button) myFragmentView.findViewById(R.id.btAdd10);
                    bt2.setEnabled(!isCorrection);
                    final Button bt3 = (Button) myFragmentView.findViewById(R.id.btSub1);
                    bt3.setEnabled(!isCorrection);
                    final Button bt4 = (Button) myFragmentView.findViewById(R.id.btSub5);
                    bt4.setEnabled(!isCorrection);
                    final Button bt5 = (Button) myFragmentView.findViewById(R.id.btSub10);
                    bt5.setEnabled(!isCorrection);
                    //Enable Correction Button
                    final Button btCorrect = (Button) myFragmentView.findViewById(R.id.btCorrect);
                    btCorrect.setEnabled(true);
                }
                else {

                    //Disable Book Cancel and quantity buttons
                    Button btBook = (Button) myFragmentView.findViewById(R.id.btBook);
                    // Not found: all actions are disabled, so the shown article cannot be booked
                    // until a new scan succeeds.
                    btBook.setEnabled(false);
                    Button btCancel = (Button) myFragmentView.findViewById(R.id.btCancelScan);
                    btCancel.setEnabled(false);
                    Button bt = (Button) myFragmentView.findViewById(R.id.btAdd1);
                    bt.setEnabled(false);
                    final Button bt1 = (Button) myFragmentView.findViewById(R.id.btAdd5);
                    bt1.setEnabled(false);
                    final Button bt2 = (Button) myFragmentView.findViewById(R.id.btAdd10);
                    bt2.setEnabled(false);
                    final Button bt3 = (Button) myFragmentView.findViewById(R.id.btSub1);
                    bt3.setEnabled(false);
                    final Button bt4 = (Button) myFragmentView.findViewById(R.id.btSub5);
                    bt4.setEnabled(false);
                    final Button bt5 = (Button) myFragmentView.findViewById(R.id.btSub10);
                    bt5.setEnabled(false);
                    //Disable Correction Button
                    final Button btCorrect = (Button) myFragmentView.findViewById(R.id.btCorrect);
                    btCorrect.setEnabled(false);

                    //Show Toast
                    Context context = myFragmentView.getContext();
                    // Reports a lookup that reached the server but had no positive ID; network and
                    // server errors get the different message in the error listener.
                    CharSequence text = "Artikel nicht gefunden" ;
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    //Clear the Text View for Article
                    TextView tv = (TextView) myFragmentView.findViewById(R.id.tvArticle);
                    tv.setText("");
                    TextView tvQty = (TextView) myFragmentView.findViewById(R.id.tvQuantity);
                    tvQty.setText("");

                    //Reset the Barcode field
                    final EditText ed = (EditText) myFragmentView.findViewById(R.id.edBarcode);
                    ed.setHint("Bereit zum Scannen");
                }
            }
        }, new Response.ErrorListener() {
            // Called on a network failure, a timeout or an error status from the server.
            @Override
            public void onErrorResponse(VolleyError error) {

                //Show Toast
                Context context = myFragmentView.getContext();
                CharSequence text = "Scan nicht möglich, Verbindung prüfen";
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();



                //Clear the Text View
                TextView tv = (TextView) myFragmentView.findViewById(R.id.tvArticle);
                tv.setText("");
                TextView tvQty = (TextView) myFragmentView.findViewById(R.id.tvQuantity);
                tvQty.setText("");


                //Reset the Barcode field
                final EditText ed = (EditText) myFragmentView.findViewById(R.id.edBarcode);
                ed.setHint("Bereit zum Scannen");

                //Forget the article, nothing is booked onto it
                currentArticle = null;
                // With currentArticle null the Book listener skips doBookRequest anyway; disabling
                // the button also makes this visible.
                myFragmentView.findViewById(R.id.btBook).setEnabled(false);
            }
        });

        // Queuing starts the request; nothing in this method waits for its answer.
        queue.add(request);

    }



    /**
     * Expects currentArticle to be non-null, as the Book listener checks before calling it. It
     * reads the amount from edQuantity, sends one booking GET, and resets the screen only once the
     * server answers with success.
     */
    private void doBookRequest()
    {
        LogoutTimer.Reset();
        //Get the Quantity from the field, a field without a number books nothing
        final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
        try {
            // The field text wins over the step buttons: "12" books 12, and "-3" books -3.
            Quantity = Integer.parseInt(edQuantity.getText().toString());
        } catch (NumberFormatException e) {
            // An empty field or text that is not an integer ends the method without a request or a
            // message, and Book stays enabled for another try.
            return;
        }

        //Only proceed if we have something to Book
        if(isCorrection || Quantity != 0) {

            //Build our request URL
            RequestQueue queue = VolleySingleton.getInstance(this.getContext()).getRequestQueue();

            // Same host and port lookup as doBarcodeRequest, read again for each booking.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            String host = sharedPref.getString("hostname", "");
            String port = sharedPref.getString("port", "8080");
            // For article 42, quantity -3, employee 7 outside correction mode the query part
            // becomes /add?id=42&quantity=-3&employee=7&correction=false; all values are numbers
            // or booleans, so none need escaping.
            String url = "http://" + host + ":" + port + "/add?id=" + currentArticle.ID.toString() +
                    "&quantity=" + Quantity.toString() + "&employee=" + Integer.toString(User.ID) +
                    "&correction=" + Boolean.toString(isCorrection);

            //SET REQUEST
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                // Any success response ends the booking: every control is disabled and reset
                // before the response body is read.
                @Override
                public void onResponse(String response) {

                    //Disable the Book Cancel and quantity buttons
                    Button btBook = (Button) myFragmentView.findViewById(R.id.btBook);
                    btBook.setEnabled(false);
                    Button btCancel = (Button) myFragmentView.findViewById(R.id.btCancelScan);
                    btCancel.setEnabled(false);
                    Button bt = (Button) myFragmentView.findViewById(R.id.btAdd1);
                    bt.setEnabled(false);
                    final Button bt1 = (Button) myFragmentView.findViewById(R.id.btAdd5);
                    bt1.setEnabled(false);
                    final Button bt2 = (Button) myFragmentView.findViewById(R.id.btAdd10);
                    bt2.setEnabled(false);
                    final Button bt3 = (Button) myFragmentView.findViewById(R.id.btSub1);
                    bt3.setEnabled(false);
                    final Button bt4 = (Button) myFragmentView.findViewById(R.id.btSub5);
                    bt4.setEnabled(false);
                    final Button bt5 = (Button) myFragmentView.findViewById(R.id.btSub10);
                    bt5.setEnabled(false);
                    final Button btCorrect = (Button) myFragmentView.findViewById(R.id.btCorrect);
                    btCorrect.setEnabled(false);
                    // Correction mode may have been on for this booking, so its red background is
                    // cleared along with the flag below.
                    btCorrect.setBackgroundResource(android.R.drawable.btn_default); //Reset the Button


                    //Reset fields
                    Quantity = 0;
                    final EditText edQuantity = (EditText) myFragmentView.findViewById(R.id.edQuantity);
                    edQuantity.setText("0");
                    final EditText ed = (EditText) myFragmentView.findViewById(R.id.edBarcode);
                    ed.setText("");
                    ed.setHint("Bereit zum Scannen");
                    //Reset the Titles
                    TextView tvCenter = (TextView) myFragmentView.findViewById(R.id.tvCenter);

                    //Set Book to Buchen
                    btBook.setText("Buchen");
                    tvCenter.setText("Bewegung");
                    TextView tvArticle = (TextView) myFragmentView.findViewById(R.id.tvArticle);
                    tvArticle.setText("");
                    TextView tvQuantity = (TextView) myFragmentView.findViewById(R.id.tvQuantity);
                    tvQuantity.setText("");
                    // Correction mode lasts for one booking only; the next article starts out in
                    // normal mode.
                    isCorrection = false;


                    // The new stock level is read from the server's answer, not worked out on the
                    // device.
                    JSONBookingResponse b = new JSONBookingResponse(response);
                    b.parseJSON();


                    //Show Toast Message
                    Context context = myFragmentView.getContext().getApplicationContext();
                    CharSequence text = "Neuer Bestand: " + Integer.toString(b.Quantity);
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    //Vibrate to indicate new Quantity
                    Vibrator v = (Vibrator) myFragmentView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrate for 200 milliseconds
                    v.vibrate(200);

                    //Request Focus
                    EditText editText = (EditText)myFragmentView.findViewById(R.id.edBarcode);
                    // Focus returns to the barcode field so the next scan can follow without a
                    // tap.
                    editText.requestFocus();


                }
            }, new Response.ErrorListener() {
                // Nothing but the Book button is reset here, so the article, quantity and mode
                // stay as they were for a second try.
                @Override
                public void onErrorResponse(VolleyError error) {
                    //Show Toast of error to the user
                    Context context = myFragmentView.getContext().getApplicationContext();
                    CharSequence text = "Buchung konnte nicht durchgeführt werden";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    //Enable the Book button again
                    myFragmentView.findViewById(R.id.btBook).setEnabled(true);
                }
            });

            //Disable the Book button until the server answers
            myFragmentView.findViewById(R.id.btBook).setEnabled(false);
            // The button is disabled before the request is queued, so a second tap cannot send
            // another booking while this one is pending; the error listener enables it again, and
            // success leaves it disabled.
            queue.add(request);
        }


    }

}
