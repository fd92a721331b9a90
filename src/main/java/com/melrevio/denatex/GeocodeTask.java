/*
 * Runs the platform Geocoder off the UI thread. With an empty address it looks up the given
 * latitude and longitude; otherwise it searches the address text. onPostExecute then hands the
 * list to the Choose screen's onAddressesFound, along with whether it was a name search.
 */
package com.melrevio.denatex;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeTask extends AsyncTask<Void, String, Void> {
    List<Address> addresses;

    double latitude;
    double longitude;
    Choose chooser;
    String address;
    boolean success = false;



    public GeocodeTask(Choose chooser, String address,double lat,double lng) {
        this.chooser = chooser;
        this.address=address;
        this.latitude=lat;
        this.longitude=lng;

    }

    protected Void geocode(Void... inputParams) {
        Locale PERSIAN = new Locale("fa");
        // The Choose activity serves as the Context, and results come back in Persian.
        Geocoder myLocation = new Geocoder(chooser, PERSIAN);

        try {
            if (address.length()==0) {
                addresses = myLocation.getFromLocation(latitude, longitude, 1);
            } else {
                // At most 15 matches, limited to the latitude/longitude box given by the last four
                // arguments, lower-left corner first, then upper-right.
                addresses = myLocation.getFromLocationName(address, 15, 30.007543, 49.94942, 31.665018, 53.109261 );
            }
            // success only means no IOException was thrown; addresses may still be empty.
            success = true;
        } catch (IOException e){
            success = false;
        }

        return null;
    }

    protected void deliverResult(Void unused) {
        chooser.onAddressesFound(success, address.length()!=0, addresses);
    }

    protected void reportProgress(String... messages) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return geocode(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        reportProgress(values);
    }

}
