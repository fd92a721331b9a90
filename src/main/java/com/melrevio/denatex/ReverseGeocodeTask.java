/*
 * Asks the Google Geocoding web service for places at a latitude and longitude off the UI thread,
 * turns each result into a GeoPoint and hands the list to the Choose screen's onPlacesFound. The
 * address string is never sent; it only sets the second flag passed back. The request goes through
 * AppUtils.httpPost, so it is a POST with an empty body, and any network failure looks like an
 * empty reply.
 */
package com.melrevio.denatex;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeTask extends AsyncTask<Void, String, Void> {

    double latitude;
    double longitude;
    Choose chooser;
    String address;

    boolean success = false;

    List<GeoPoint> results=new ArrayList<GeoPoint>();


    public ReverseGeocodeTask(Choose chooser, String address, double lat, double lng) {
        this.chooser = chooser;
        this.address=address;
        this.latitude=lat;
        this.longitude=lng;

    }

    protected Void fetchAddresses(Void... inputParams) {
        success = false;

        try {

            String url = "http://maps.google.com/maps/api/geocode/json?latlng="+String.valueOf(latitude)+","+String.valueOf(longitude)+"&sensor=true&language=fa";

            // A read timeout of 0 selects httpPost's 14 s default.
            String ret = AppUtils.httpPost(url,"",0);
            if (ret.trim().length() > 0) {
                try {
                    JSONObject googleResponse = new JSONObject(ret);
                    JSONArray  addresses = googleResponse.getJSONArray("results");
                    // Returning here skips the final check, so success stays false.
                    if (addresses.length() == 0) { return null; }
                    for (int i=0 ; i < addresses.length() ; i++) {
                        JSONArray components = addresses.getJSONObject(i).getJSONArray("address_components");
                        // Results without address components are skipped instead of being added
                        // with no label.
                        if (components.length() == 0) { continue; }
                        GeoPoint p = new GeoPoint();
                        p.latitude = addresses.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                        p.longitude = addresses.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                        // The label is the first component's long_name, followed by " / " and the
                        // second's when there are two or more components.
                        if (components.length()==1) {
                            p.address = components.getJSONObject(0).getString("long_name");
                        } else {
                            p.address = components.getJSONObject(0).getString("long_name") + " / " + components.getJSONObject(1).getString("long_name");
                        }
                        results.add(p);
                    }
                } catch (JSONException ex) {
                    // corrupt/missing data
                }
            }



        } catch (Exception e){

        }
         // A JSON error partway through keeps the points parsed before it, so success is true
         // whenever at least one point was added.
         success = results.size() > 0;

        return null;
    }

    protected void deliverResult(Void unused) {
        chooser.onPlacesFound(success, address.trim().length()!=0, results);
    }

    protected void reportProgress(String... messages) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchAddresses(params);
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
