/*
 * Shows one past service, given as a JSON string in the "svr" extra, as text plus a map. Nothing
 * is filled in until the map is ready: onMapReady binds the views, writes each field, adds markers
 * for the pickup and up to two destinations, and fits the camera once the map has loaded. RClick
 * forwards the same JSON unchanged to ServiceRActivity. sendClick hands the service id to
 * supportsvrActivity through AppUtils.selectedServiceId.
 */
package com.melrevio.denatex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceShowActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Parsed from the "svr" extra in onMapReady; the marker code reads it again after the text
     * fields.
     */
    JSONObject serviceData;
    TextView titleView = null;
    TextView nameView = null;
    TextView kmView = null;
    TextView addressView = null;
    TextView priceView = null;
    TextView dateView = null;
    TextView descView = null;
    /**
     * Stays 0 when the JSON has no ID; sendClick publishes it.
     */
    int serviceId = 0;
    private GoogleMap map;
    /**
     * Collects two padded corners per marker. hasMarkers guards build(), which throws
     * IllegalStateException when no point was included.
     */
    LatLngBounds.Builder boundsBuilder;
    boolean hasMarkers = false;

    /**
     * Must run before any setText. It reads the AppUtils fonts, so initApp has to have loaded them
     * first.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleT);
        titleView.setTypeface(AppUtils.fontTitle);
        nameView = (TextView) findViewById(R.id.nameT);
        nameView.setTypeface(AppUtils.fontBody);
        kmView = (TextView) findViewById(R.id.kmT);
        kmView.setTypeface(AppUtils.fontBody);
        addressView = (TextView) findViewById(R.id.addressT);
        addressView.setTypeface(AppUtils.fontTitle);
        priceView = (TextView) findViewById(R.id.priceT);
        priceView.setTypeface(AppUtils.fontTitle);
        dateView = (TextView) findViewById(R.id.dateT);
        dateView.setTypeface(AppUtils.fontBody);
        descView = (TextView) findViewById(R.id.desT);
        descView.setTypeface(AppUtils.fontTitle);

        Button btn = null;
        btn = (Button) findViewById(R.id.RB);
        btn.setTypeface(AppUtils.fontTitle);
        btn = (Button) findViewById(R.id.endB);
        btn.setTypeface(AppUtils.fontTitle);
    }

    public void RClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("svr", this.getIntent().getStringExtra("svr"));
        Intent niIntent = new Intent(this, ServiceRActivity.class);
        niIntent.putExtras(bundle);
        this.startActivity(niIntent);

    }

    public void backClick(View v) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_show);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back once the map is available, and all view setup waits for it.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        initViews();

        try {
            serviceData = new JSONObject(this.getIntent().getStringExtra("svr"));
            // The title gets the ID only when it is present.
            if (!serviceData.isNull("ID")) {
                titleView.setText(getString(R.string.service) + "  \u06a9\u062f " + String.valueOf(serviceData.getInt("ID")));
            }
            // A null Name shows the fixed not-sent text. Otherwise the name is shown, with the
            // Code appended when present.
            if (serviceData.isNull("Name")) {
                nameView.setText("\u0631\u0627\u0646\u0646\u062f\u0647 : \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647");
            } else {
                if (serviceData.isNull("Code")) {
                    nameView.setText("\u0631\u0627\u0646\u0646\u062f\u0647 : " + serviceData.getString("Name"));
                } else {
                    nameView.setText("\u0631\u0627\u0646\u0646\u062f\u0647 : " + serviceData.getString("Name") + " \u06a9\u062f " + serviceData.getString("Code"));
                }
            }
            nameView.setTypeface(AppUtils.fontBody);
            // Shows the from address alone, or the from and to addresses; the view is hidden when
            // FromAddress is null.
            if (!serviceData.isNull("FromAddress")) {
                if (serviceData.isNull("ToAddress")) {
                    addressView.setText(" \u0627\u0632 :" + serviceData.getString("FromAddress"));
                } else {
                    addressView.setText(" \u0627\u0632 :" + serviceData.getString("FromAddress") + "\n \u0628\u0647 : " + serviceData.getString("ToAddress"));
                }
            } else {
                addressView.setVisibility(View.GONE);
            }
            if (serviceData.isNull("ID")) {
                serviceId = 0;
            } else {
                serviceId = serviceData.getInt("ID");
            }
            kmView.setTypeface(AppUtils.fontBody);
            // Status picks the text: below 3 gives one message; 3, 4 and 6 each get their own; 5
            // shows MinReal minutes when present, else KM (default "0"); any other value hides the
            // view. A missing Status throws JSONException, and the catch then skips every field
            // after it.
            if (serviceData.getInt("Status") < 3) {
                kmView.setText("\u062a\u06a9\u0645\u064a\u0644 \u0646\u0634\u062f\u0647");
            } else if (serviceData.getInt("Status") == 3) {
                kmView.setText("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647");
            } else if (serviceData.getInt("Status") == 4) {
                kmView.setText("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0645\u0633\u0627\u0641\u0631");
            } else if (serviceData.getInt("Status") == 6) {
                kmView.setText("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0645\u0631\u06a9\u0632");
            } else if (serviceData.getInt("Status") == 5) {
                String sKM = "0";
                if (!serviceData.isNull("KM")) {
                    sKM = serviceData.getString("KM");
                }
                if (serviceData.isNull("MinReal")) {
                    kmView.setText(sKM + " \u06a9\u064a\u0644\u0648\u0645\u062a\u0631 ");
                } else {
                    kmView.setText(serviceData.getString("MinReal") + " \u062f\u0642\u064a\u0642\u0647");
                }

            } else {
                kmView.setVisibility(View.GONE);
            }

            if (serviceData.isNull("FinalPrice")) {
                priceView.setText("0");
            } else {
                // Rounded to a whole number, so 12345.6 is shown as 12346.
                priceView.setText(String.valueOf(Math.round(serviceData.getDouble("FinalPrice"))) );
            }
            priceView.setTypeface(AppUtils.fontTitle);

            // Date and Time are required. If either is missing, the exception leaves the date and
            // description views as laid out.
            dateView.setText(serviceData.getString("Date") + "  " + serviceData.getString("Time"));
            dateView.setTypeface(AppUtils.fontDate);

            // The description is shown trimmed, and only when it is non-null and not blank.
            if (!serviceData.isNull("Des") && serviceData.getString("Des").trim().length() != 0) {
                descView.setText(serviceData.getString("Des").trim());
            } else {
                descView.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
        }


        boundsBuilder = new LatLngBounds.Builder();
        try {
            // A value of 0 or below means no point. A missing key throws, is printed, and skips
            // this marker and the ones after it. Each marker adds corners ±0.002 degrees away, so
            // even a single point gives a box about 0.004 degrees wide.
            if (serviceData.getDouble("Fromlat") > 0) {
                map.addMarker(new MarkerOptions().position(new LatLng(serviceData.getDouble("Fromlat"), serviceData.getDouble("Fromlng"))).title("\u0645\u0628\u062f\u0627")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                boundsBuilder.include(new LatLng(serviceData.getDouble("Fromlat") - 0.002, serviceData.getDouble("Fromlng") - 0.002));
                boundsBuilder.include(new LatLng(serviceData.getDouble("Fromlat") + 0.002, serviceData.getDouble("Fromlng") + 0.002));
                hasMarkers = true;
            }
            if (serviceData.getDouble("Tolat") > 0) {
                map.addMarker(new MarkerOptions().position(new LatLng(serviceData.getDouble("Tolat"), serviceData.getDouble("Tolng"))).title("\u0645\u0642\u0635\u062f")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));
                boundsBuilder.include(new LatLng(serviceData.getDouble("Tolat") - 0.002, serviceData.getDouble("Tolng") - 0.002));
                boundsBuilder.include(new LatLng(serviceData.getDouble("Tolat") + 0.002, serviceData.getDouble("Tolng") + 0.002));
                hasMarkers = true;
            }
            if (serviceData.getDouble("To2lat") > 0) {
                map.addMarker(new MarkerOptions().position(new LatLng(serviceData.getDouble("To2lat"), serviceData.getDouble("To2lng"))).title("\u0645\u0642\u0635\u062f \u062f\u0648\u0645")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to2)));
                boundsBuilder.include(new LatLng(serviceData.getDouble("To2lat") - 0.002, serviceData.getDouble("To2lng") - 0.002));
                boundsBuilder.include(new LatLng(serviceData.getDouble("To2lat") + 0.002, serviceData.getDouble("To2lng") + 0.002));
                hasMarkers = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fitting waits for the map to finish loading, because newLatLngBounds with padding needs
        // the map view to have its size.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (hasMarkers) {
                    CameraUpdate cw;
                    LatLngBounds bounds = boundsBuilder.build();
                    // animateCamera uses 20 px padding, and moveCamera then applies the same
                    // bounds with 30 px padding at once.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                    cw = CameraUpdateFactory.newLatLngBounds(bounds, 30);
                    map.moveCamera(cw);
                }
            }
        });
    }

    /**
     * The id is 0 when the service had no ID.
     */
    public void sendClick(View v) {
        AppUtils.selectedServiceId = serviceId;
        startActivity(new Intent(this, supportsvrActivity.class));

    }

}
