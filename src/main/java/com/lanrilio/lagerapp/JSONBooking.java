/*
 * Turns a JSON array string into a list of JSONBookingItem, one per array element; the constructor
 * only stores the text and parseJSON fills Items.
 */
package com.lanrilio.lagerapp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONBooking {


    public ArrayList<JSONBookingItem> Items;

    private String json;

    public JSONBooking(String json) {
        this.json = json;
    }

    protected void parseJSON() {
        // Items is replaced on every call, so it is an empty list rather than null when the array
        // is empty or unreadable.
        Items = new ArrayList<JSONBookingItem>();

        try {
            JSONArray jsonarray = new JSONArray(json);

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonObject = jsonarray.getJSONObject(i);

                JSONBookingItem booking = new JSONBookingItem();
                booking.ID = jsonObject.getInt("ID");
                booking.ArticleID = jsonObject.getInt("ArticleID");
                booking.Barcode = jsonObject.getString("Number");
                booking.Name = jsonObject.getString("Name");
                booking.Quantity = jsonObject.getInt("Quantity");

                // Datetime must match "yyyy-MM-dd HH:mm:ss". If it does not parse, bookingDate
                // stays null but the item is still added.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    booking.bookingDate = sdf.parse(jsonObject.getString("Datetime"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }



                Items.add(booking);
            }

        } catch (JSONException e) {
            // A bad element stops the loop, and the items parsed before it remain in Items.
            e.printStackTrace();
        }
    }

}
