/*
 * Reads a login reply: status is read first, then either the employee's ID and names when it is
 * "OK", or the server's error text otherwise.
 */
package com.lanrilio.lagerapp;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONLogin {


    public String Firstname;
    public String LastName;
    public int ID;
    public String status;
    public String error;

    private String json;

    public JSONLogin(String json) {
        this.json = json;
    }

    protected void parseJSON(){

        try {

            JSONObject jsonObject = new JSONObject(json);

            status = jsonObject.getString("status");

            if (status.equals("OK")) {
                ID = jsonObject.getInt("ID");
                Firstname = jsonObject.getString("Firstname");
                LastName = jsonObject.getString("Lastname");
            } else {
                error = jsonObject.getString("error");
            }



        } catch (JSONException e) {
            e.printStackTrace();
            // Parse failures also land in error, so the caller still has a message to show; status
            // stays null if the text was not JSON or had no status key.
            error = e.getMessage();
        }
    }


}
