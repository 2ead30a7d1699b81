/*
 * Reads a booking reply's Status and, only when Status is "OK", its Quantity; parseJSON must run
 * after construction.
 */
package com.lanrilio.lagerapp;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONBookingResponse {


    public String Status;
    public int Quantity;

    private String json;

    public JSONBookingResponse(String json) {
        this.json = json;
    }

    protected void parseJSON(){

        try {
            JSONObject jsonObject = new JSONObject(json);

            Status = jsonObject.getString("Status");

            if (Status.equals("OK")) {
                Quantity = jsonObject.getInt("Quantity");
            } else {
                // Any other status stores -99999 in Quantity instead of reading it from the JSON.
                Quantity = -99999;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
