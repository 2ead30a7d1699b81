/*
 * Shows booking rows in a list and lets the user undo a single booking. getView fills each row
 * from a JSONBookingItem and tags the row's delete button with that item, so one onClick serves
 * every row. onClick asks for confirmation and, on "Ja", sends an undoBooking GET built from the
 * stored host and port, with this adapter as both the Volley listener and the error listener.
 * onResponse reads the deleted booking id from the reply body and removes the matching rows, which
 * refreshes the list. Each user action resets LogoutTimer so the session stays alive.
 */
package com.lanrilio.lagerapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanrilio.lagerapp.dummy.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BookingItemAdapter extends ArrayAdapter<JSONBookingItem> implements Response.Listener<String>, Response.ErrorListener, View.OnClickListener {

    private final Context context;
    private final ArrayList<JSONBookingItem> values;

    public BookingItemAdapter(Context context, ArrayList<JSONBookingItem> values) {
        // The resource id -1 is never used, because getView inflates list_item_booking itself.
        // ArrayAdapter keeps values as its backing list, so remove() in onResponse shrinks values
        // too.
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final JSONBookingItem item = values.get(position);

        // Scrolled-out rows come back as convertView and are reused, so every field below is
        // rewritten on each call, not only after inflation.
        if (convertView == null) {
            // This is where the layout is inflated
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_booking, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.tvArticle);
        TextView tvArticleNo = (TextView) convertView.findViewById(R.id.tvArticleNo);
        TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
        TextView tvQuantity = (TextView) convertView.findViewById(R.id.tvQuantity);
        Button btDelete = convertView.findViewById(R.id.btDelete);

        textView.setText(item.Name);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // A booking whose Datetime could not be parsed has a null date and shows an empty text.
        tvDate.setText(item.bookingDate == null ? "" : sdf.format(item.bookingDate));
        tvQuantity.setText(item.Quantity.toString());
        tvArticleNo.setText(item.Barcode);
        btDelete.setOnClickListener(this);
        // The tag carries the row's item to onClick, because the shared listener cannot otherwise
        // tell the rows apart.
        btDelete.setTag(item);

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        CharSequence text = "Fehler beim L\u00f6schen";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    @Override
    public void onResponse(String response) {
            // An empty body removes nothing and shows no toast; otherwise the body is read as the
            // bare numeric booking id.
            if (response.length() > 0) {

            // Get id from response string
            int id = Integer.parseInt(response);

            // Delete item from list
            for (int i = 0; i < values.size(); i++) {
                // Rows are matched by ID, so a body of "17" removes the row whose item.ID is 17.
                // The removal goes through the adapter, so the ListView is notified.
                if (values.get(i).ID == id){
                    remove(getItem(i));
                }
            }
            CharSequence text = "Buchung gel\u00f6scht";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();

        }
    }

    @Override
    public void onClick(View v) {
        LogoutTimer.Reset();
        final JSONBookingItem item = (JSONBookingItem) v.getTag();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String host = sharedPref.getString("hostname", "");
        String port = sharedPref.getString("port", "8080");
        // The booking's ID and the logged-in User.ID go in as query values. The port falls back to
        // 8080 and the host to an empty string when no preference is stored.
        final String url = "http://" + host + ":" + port + "/undoBooking?id=" + item.ID + "&employee=" + Integer.toString(User.ID);

        // Inside the anonymous dialog listener below, this means the listener itself, so the
        // adapter is captured here to serve as the request's listener and error listener.
        BookingItemAdapter adapter = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Soll die Buchung wirklich r\u00fcckg\u00e4ngig gemacht werden?")
                .setTitle("Buchung l\u00f6schen?");

        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                LogoutTimer.Reset();

                RequestQueue queue = VolleySingleton.getInstance(getContext()).getRequestQueue();
                StringRequest stringRequest = new StringRequest(
                        Request.Method.GET,
                        url,
                        adapter,
                        adapter);

                // add it to the RequestQueue
                queue.add(stringRequest);

            }
        });
        builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                LogoutTimer.Reset();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
