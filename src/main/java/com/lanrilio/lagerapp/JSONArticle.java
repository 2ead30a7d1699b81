/*
 * Holds one article read from a JSON object string; the constructor only stores the text, and
 * parseJSON must be called before the public fields are filled.
 */
package com.lanrilio.lagerapp;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONArticle {


    public String Name;
    public Integer ID;
    public String Barcode;
    public Integer Quantity;
    public Double PriceItem;

    private String json;

    public JSONArticle(String json) {
        this.json = json;
    }

    protected void parseJSON(){

        try {

            JSONObject jsonObject = new JSONObject(json);

            Name = jsonObject.getString("Name");
            ID = jsonObject.getInt("ID");
            Barcode = jsonObject.getString("Number");
            Quantity = jsonObject.getInt("Stock");
            PriceItem = jsonObject.getDouble("PriceItem");

        } catch (JSONException e) {
            // If a key is missing or the text is not JSON, fields read before the failure keep
            // their values and the rest stay null.
            e.printStackTrace();
        }
    }

}
