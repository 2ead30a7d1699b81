/*
 * Plain data for one booking row, filled by JSONBooking.parseJSON and shown by BookingItemAdapter.
 */
package com.lanrilio.lagerapp;

import java.util.Date;

public class JSONBookingItem {

    public Integer ID;
    public Integer ArticleID;
    public String Barcode;
    public String Name;
    public Integer Quantity;
    public Date bookingDate;

}
