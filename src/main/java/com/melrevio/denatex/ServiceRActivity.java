/*
 * Shows one service's details, received as a JSON string in the "svr" intent extra, as text
 * fields, a driver photo and map markers. onCreate parses the extra into details, requests the map
 * asynchronously, starts ImageLoadTask to fetch the photo and fills the text views. When the map
 * is ready, onMapReady reads the same details object. It adds a marker for each of the origin,
 * destination and second destination whose latitude is positive, widening boundsBuilder around
 * each one. Once the map has loaded, the camera is fitted to those bounds.
 */
package com.melrevio.denatex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRActivity extends FragmentActivity implements OnMapReadyCallback {
    TextView titleView, nameView, dateView, timeView, priceView, addressView, codeView;
    ImageView driverPhoto;
    /**
     * Set to the "ID" value from details, or 0 when that key is null.
     */
    int serviceId = 0;
    JSONObject details;
    /**
     * Created fresh in onMapReady and fed two corners around each shown point.
     */
    LatLngBounds.Builder boundsBuilder;
    /**
     * Becomes true once any point is included; build() is only called when it is true, because
     * LatLngBounds.Builder throws when it has no points.
     */
    boolean hasBounds = false;
    private GoogleMap map;

    /**
     * Only looks up views and sets some typefaces; the date, time and code fonts are set later in
     * onCreate, after their text.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleT);
        titleView.setTypeface(AppUtils.fontTitle);
        nameView = (TextView) findViewById(R.id.nameT);
        nameView.setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.nameLT)).setTypeface(AppUtils.fontTitle);
        addressView = (TextView) findViewById(R.id.addressT);
        addressView.setTypeface(AppUtils.fontTitle);
        priceView = (TextView) findViewById(R.id.priceT);
        priceView.setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.priceLT)).setTypeface(AppUtils.fontTitle);
        dateView = (TextView) findViewById(R.id.dateT);
        timeView = (TextView) findViewById(R.id.timeT);
        ((TextView) findViewById(R.id.dateLT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.timeLT)).setTypeface(AppUtils.fontTitle);
        //CodeT
        codeView = (TextView) findViewById(R.id.CodeT);
        driverPhoto = (ImageView) findViewById(R.id.driverPic);
    }

    public void backClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_r);
        try {
            // The service arrives as JSON text under "svr", the same key ServiceReportActivity
            // uses; a parse error is ignored here.
            details = new JSONObject(getIntent().getStringExtra("svr"));
        } catch (JSONException e1) {
        }
        // onMapReady fills in the markers once the map is available.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        initViews();
        //show information
        try {
            // Stays 0 when "Code" is null, so the photo request then asks for 0.png.
            int driverCode = 0;
            if (!details.isNull("Code"))
                driverCode = details.getInt("Code");
            // On API 11 and later the task runs on the parallel thread pool instead of the default
            // serial executor.
            if (Build.VERSION.SDK_INT >= 11) {
                new ImageLoadTask(driverPhoto, driverCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                new ImageLoadTask(driverPhoto, driverCode).execute();
            addressView.setTypeface(AppUtils.fontBody);
            // Picks one of three address texts: no origin gives fallback labels for both ends, no
            // destination gives the origin plus a fallback label, and otherwise both addresses are
            // shown.
            if (details.isNull("FromAddress"))
                addressView.setText(" \u0645\u0628\u062f\u0627\u0621 : \u0646\u0627\u0645\u0634\u062e\u0635\n\n\u0645\u0642\u0635\u062f : \u0646\u0627\u0645\u0634\u062e\u0635");
            else if (details.isNull("ToAddress"))
                addressView.setText(" \u0645\u0628\u062f\u0627\u0621 :" + details.getString("FromAddress") + "\n\n\u0645\u0642\u0635\u062f : \u0646\u0627\u0645\u0634\u062e\u0635");
            else
                addressView.setText(" \u0645\u0628\u062f\u0627\u0621 :" + details.getString("FromAddress") + "\n\n\u0645\u0642\u0635\u062f : " + details.getString("ToAddress"));
            //nameView
            if (details.isNull("Name"))
                nameView.setText("\u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647");
            else if (details.isNull("Code"))
                nameView.setText(details.getString("Name"));
            else
                nameView.setText(details.getString("Name") + " \u06a9\u062f " + details.getString("Code"));
            nameView.setTypeface(AppUtils.fontTitle);
            // getString throws if "Date" or "Time" is missing, which jumps to the catch and leaves
            // the code and price views unset.
            dateView.setText(details.getString("Date"));
            dateView.setTypeface(AppUtils.fontTitle);
            timeView.setText(details.getString("Time"));
            timeView.setTypeface(AppUtils.fontTitle);
            //CodeT
            if (!details.isNull("ID"))
                codeView.setText("MX-" + String.valueOf(details.getInt("ID")));
            else
                codeView.setText("-");
            // The code view shows "MX-" plus the ID, so ID 57 gives MX-57, or "-" when ID is null.
            codeView.setTypeface(AppUtils.fontTitle);
            if (details.isNull("ID"))
                serviceId = 0;
            else
                serviceId = details.getInt("ID");
            // A null price shows "0"; otherwise Math.round gives a whole number, so 12499.5 shows
            // 12500.
            if (details.isNull("FinalPrice"))
                priceView.setText("0");
            else
                priceView.setText(String.valueOf(Math.round(details.getDouble("FinalPrice"))));
            priceView.setTypeface(AppUtils.fontTitle);
        } catch (JSONException e) {
        }
    }

    /**
     * Runs when the map is ready and reads details, which onCreate filled earlier.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        boundsBuilder = new LatLngBounds.Builder();
        try {
            // A latitude of 0 or below counts as no point. A missing key makes getDouble throw, so
            // the later markers in this block are skipped.
            if (details.getDouble("Fromlat") > 0.0) {
                //from
                this.map.addMarker(new MarkerOptions()
                        .position(new LatLng(details.getDouble("Fromlat"), details.getDouble("Fromlng")))
                        .title("\u0645\u0628\u062f\u0627")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                // Two corners 0.002 degrees away from the point give even a single point a real
                // area: 35.700,51.400 includes 35.698,51.398 and 35.702,51.402.
                boundsBuilder.include(new LatLng(details.getDouble("Fromlat") - 0.002, details.getDouble("Fromlng") - 0.002));
                boundsBuilder.include(new LatLng(details.getDouble("Fromlat") + 0.002, details.getDouble("Fromlng") + 0.002));
                hasBounds = true;
            }
            if (details.getDouble("Tolat") > 0.0) {
                //to
                this.map.addMarker(new MarkerOptions()
                        .position(new LatLng(details.getDouble("Tolat"), details.getDouble("Tolng")))
                        .title("\u0645\u0642\u0635\u062f")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));
                boundsBuilder.include(new LatLng(details.getDouble("Tolat") - 0.002, details.getDouble("Tolng") - 0.002));
                boundsBuilder.include(new LatLng(details.getDouble("Tolat") + 0.002, details.getDouble("Tolng") + 0.002));
                hasBounds = true;
            }
            // The second destination follows the same pattern, with its own icon and title.
            if (details.getDouble("To2lat") > 0.0) {
                //to2
                this.map.addMarker(new MarkerOptions()
                        .position(new LatLng(details.getDouble("To2lat"), details.getDouble("To2lng")))
                        .title("\u0645\u0642\u0635\u062f \u062f\u0648\u0645")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to2)));
                boundsBuilder.include(new LatLng(details.getDouble("To2lat") - 0.002, details.getDouble("To2lng") - 0.002));
                boundsBuilder.include(new LatLng(details.getDouble("To2lat") + 0.002, details.getDouble("To2lng") + 0.002));
                hasBounds = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Waits for the map load, because newLatLngBounds with padding needs the map to have its
        // laid-out size.
        this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (hasBounds) {
                    LatLngBounds bounds = boundsBuilder.build();
                    // Both camera updates fit the same bounds, with 20 and then 30 pixels of
                    // padding, issued back to back.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                }
            }
        });
    }

    /**
     * Downloads the driver photo on a background thread and sets it on the ImageView from
     * onPostExecute.
     */
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

        ImageView imageView;
        int driverCode;

        public ImageLoadTask(ImageView imageView, int driverCode) {
            this.imageView = imageView;
            this.driverCode = driverCode;
        }

        protected Bitmap loadBitmap(String... params) {
            String url = "", url2 = "";
            Bitmap bitmap = null;
            try {
                url = "http://" + AppUtils.serverIp + "/mc/pi/" + String.valueOf(driverCode) + ".png";
                InputStream in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                try {
                    url2 = "http://" + AppUtils.serverIp + "/mc/pi/profile.png";
                    InputStream in = new URL(url2).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception ex) {
                }
            }
            return bitmap;
        }

        /**
         * A null bitmap clears the image, and errors while setting it are ignored.
         */
        protected void showBitmap(Bitmap bitmap) {
            try {
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
            }
        }

        //==========================================================================================AsyncTask Elements

        @Override
        protected Bitmap doInBackground(String... url) {
            // The URL comes from driverCode, so the execute arguments only pass through to
            // loadBitmap.
            return loadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, where the ImageView can be changed.
            showBitmap(bitmap);
        }
    }
}
