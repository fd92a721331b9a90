/*
 * Lets the user pick a map point by panning the map under a fixed pin, then returns that point's
 * latitude, longitude and address as extras to the caller. The "type" extra sets the page mode: 1
 * picks the pickup, 2 the first destination, 3 the second destination, and 4 a plain address;
 * modes 1 to 3 also store the point in AppUtils statics. Once the map is ready, a 2-second poll
 * reverse-geocodes the camera target. A 400 ms map timer tracks when the camera stops moving, and
 * on page 1 it fetches nearby drivers through DriverFetchTask and redraws their markers. Voice
 * search, place autocomplete and saved places move the camera, and search results fill a list
 * through onAddressesFound or onPlacesFound.
 */
package com.melrevio.denatex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

//region Main Class
public class Choose extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Stays null until onMapReady runs; code that can run earlier, such as initViews and
     * finishWithResult, checks it before use.
     */
    private GoogleMap googleMap;

    /**
     * Address text for the current camera spot; okClick returns it as the "address" extra and may
     * store it in AppUtils.
     */
    String address = "";
    /**
     * Display lines for the search result list; the AddressAdapter is backed by this same list, so
     * clearing and refilling it changes what the list shows.
     */
    ArrayList<String> addressLines=new ArrayList<>();
    /**
     * Geocoder results kept in the same order as addressLines, so a clicked row's position indexes
     * straight into this list.
     */
    ArrayList<Address> addresses=new ArrayList<>();
    /**
     * Place results kept in the same order as addressLines, used like addresses when results
     * arrive through onPlacesFound.
     */
    ArrayList<GeoPoint> places=new ArrayList<>();
    /**
     * Created during activity construction on the main thread, so posts from the map timer's
     * background thread run on the main thread, where GoogleMap may be used.
     */
    final Handler handler = new Handler();
    /**
     * The timer and its task are always replaced together, because a TimerTask that has been
     * scheduled or cancelled cannot be scheduled again.
     */
    Timer mapTimer;
    TimerTask mapTimerTask;
    /**
     * Kept so onMapReady and finishWithResult can check for null before adding the pickup or
     * first-destination marker, which avoids drawing it twice.
     */
    Marker fromMarker,toMarker;
    /**
     * Written on the main thread by the map timer and read by DriverFetchTask on its worker thread
     * to build the nearby-driver query.
     */
    LatLng cameraPosition;
    LinearLayout carTypeLayout,blackLayer,searchPanel;
    ScrollView sliderScroll;
    Timer pollTimer;
    /**
     * Driver markers from the last fetch, removed before each redraw.
     */
    ArrayList<Marker> markers=new ArrayList<>();
    private TextView titleText,nameText,searchTitleText;
    private TextView carTypeText,priceText,addressText;
    ListView resultList;
    ImageView posImage;
    Button okButton,freeButton;
    /**
     * Set between onResume and onPause; DriverFetchTask only redraws markers while it is true.
     */
    boolean resumed=false;
    /**
     * True once the user's own location has been used or offered, so the pickup page asks about
     * moving to it at most once.
     */
    boolean promptedLocation=false;
    /**
     * Page mode from the "type" extra, 1 by default; onMapReady reads it again from the extras.
     */
    protected int pageType=1;
    /**
     * Target of the last reverse-geocode request, so the poll does not geocode the same still
     * camera every 2 seconds.
     */
    double lastLat=0,lastLng=0;
    /**
     * Main-thread handler for the 2-second poll, which touches the map just as the map timer does.
     */
    final Handler cameraHandler = new Handler();

    // reverse-geocodes the camera target whenever it has moved to a new spot
    final Runnable cameraRunnable = new Runnable() {
        @Override
        public void run() {
            LatLng ltlng= googleMap.getCameraPosition().target;
            // The geocode is skipped in two cases: a saved place is active and the target is
            // within 0.00015 degrees of it, or the target equals the last geocoded one. For
            // example, a saved place at latitude 35.70000 and a target at 35.70010 differ by
            // 0.0001, so the saved place's address is kept.
            if ((AppUtils.latitude>0 && Math.abs(AppUtils.latitude - ltlng.latitude) < 0.00015 && Math.abs(AppUtils.longitude - ltlng.longitude) < 0.00015)
                    ||
                    (ltlng.latitude==lastLat && ltlng.longitude==lastLng)){

            }else{
                // Clearing the saved-place point turns the first skip test off until another saved
                // place is picked.
                AppUtils.latitude = 0;
                AppUtils.longitude = 0;
                AppUtils.destAddress = "";
                ReverseGeocodeTask task = new ReverseGeocodeTask(Choose.this, "",  ltlng.latitude,  ltlng.longitude);
                task.execute();
                lastLat=ltlng.latitude;
                lastLng=ltlng.longitude;
            }
        }
    };

    /**
     * Called from the poll timer's thread; posting hands the camera read to the main thread.
     */
    private void postCameraCheck() {
        cameraHandler.post(cameraRunnable);
    }
    //region data
    private void initViews() {
        titleText = (TextView) findViewById(R.id.titleT);
        carTypeText = (TextView) findViewById(R.id.carTypeT);
        carTypeLayout =(LinearLayout) findViewById(R.id.carTypeL);
        priceText = (TextView) findViewById(R.id.priceT);
        addressText = (TextView) findViewById(R.id.addressT);
        nameText = (TextView) findViewById(R.id.nameT);
        searchTitleText= (TextView) findViewById(R.id.searchTitleT);
        okButton= (Button) findViewById(R.id.okB);
        freeButton= (Button) findViewById(R.id.freeB);
        titleText.setTypeface(AppUtils.fontTitle);
        nameText.setTypeface(AppUtils.fontTitle);
        freeButton.setTypeface(AppUtils.fontTitle);
        carTypeText.setTypeface(AppUtils.fontBody);
        priceText.setTypeface(AppUtils.fontTitle);
        addressText.setTypeface(AppUtils.fontTitle);
        okButton.setTypeface(AppUtils.fontBody);
        blackLayer=(LinearLayout)findViewById(R.id.blackLy);
        sliderScroll = (ScrollView) findViewById(R.id.sliderLy);
        searchPanel=(LinearLayout)findViewById(R.id.searchPan);
        resultList= (ListView) findViewById(R.id.list);
        posImage= (ImageView) findViewById(R.id.pos);
        nameText.setText(AppUtils.prefs.getString("name",""));
        //car type
        if (pageType>1 || AppUtils.ids.length<=1){
            findViewById(R.id.typesSlider).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.Typ1I).setVisibility(View.GONE);
            findViewById(R.id.Typ2I).setVisibility(View.GONE);
            findViewById(R.id.Typ3I).setVisibility(View.GONE);
            findViewById(R.id.Typ4I).setVisibility(View.GONE);
            findViewById(R.id.Typ5I).setVisibility(View.GONE);
            findViewById(R.id.Typ6I).setVisibility(View.GONE);
            findViewById(R.id.Typ7I).setVisibility(View.GONE);
            for (int i = 0; i < AppUtils.ids.length; i++) {
                if (AppUtils.ids[i] == 1) {
                    findViewById(R.id.Typ1I).setVisibility(View.VISIBLE);
                }else if (AppUtils.ids[i] == 2) {
                    findViewById(R.id.Typ2I).setVisibility(View.VISIBLE);
                }else if (AppUtils.ids[i] == 3) {
                    findViewById(R.id.Typ3I).setVisibility(View.VISIBLE);
                }else if (AppUtils.ids[i] == 4) {
                    findViewById(R.id.Typ4I).setVisibility(View.VISIBLE);
                }else if (AppUtils.ids[i] == 5) {
                    findViewById(R.id.Typ5I).setVisibility(View.VISIBLE);
                }else if (AppUtils.ids[i] == 6) {
                    findViewById(R.id.Typ6I).setVisibility(View.VISIBLE);
                }else if (AppUtils.ids[i] == 7) {
                    findViewById(R.id.Typ7I).setVisibility(View.VISIBLE);
                }
            }
        }

        //menu
        ((TextView) findViewById(R.id.menu1T)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.menu2T)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.menu3T)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.menu6T)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.menu7T)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.menu8T)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.menu9T)).setTypeface(AppUtils.fontTitle);
        //free
        freeButton.setVisibility(View.GONE);
        carTypeLayout.setVisibility(View.GONE);
        // Only page 1 shows the car type row. The map timer starts here only if the map is already
        // ready; otherwise onMapReady starts it.
        if (pageType==1){
            titleText.setText(getResources().getString(R.string.whereare));
            carTypeLayout.setVisibility(View.VISIBLE);
            Toast.makeText(this, "\u0645\u0628\u062f\u0627 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceText.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0645\u0628\u062f\u0627\u0621 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");
            //map timer
            if (googleMap!=null) {
                startMapTimer();
            }
        }else if (pageType==2){
            titleText.setText(getResources().getString(R.string.wherego));
            Toast.makeText(this, "\u0645\u0642\u0635\u062f \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceText.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0645\u0642\u0635\u062f \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");
            //camera
            if (googleMap!=null){
                fromMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(AppUtils.fromLat,AppUtils.fromLng))
                        .title("\u0645\u0628\u062f\u0627\u0621")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.fromLat,AppUtils.fromLng), 14));
            }
            freeButton.setVisibility(View.VISIBLE);
        }else if (pageType==3){
            titleText.setText(getResources().getString(R.string.wherego2));
            Toast.makeText(this, "\u0645\u0642\u0635\u062f \u062f\u0648\u0645 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceText.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0645\u0642\u0635\u062f \u062f\u0648\u0645 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");
            //camera
            if (googleMap!=null && AppUtils.toLat>0){
                toMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(AppUtils.toLat,AppUtils.toLng))
                        .title("\u0645\u0642\u0635\u062f \u0627\u0648\u0644")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.toLat,AppUtils.toLng), 14));
            }
            else if (googleMap!=null) {
                fromMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(AppUtils.fromLat, AppUtils.fromLng))
                        .title("\u0645\u0628\u062f\u0627\u0621")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.fromLat, AppUtils.fromLng), 14));
            }
            freeButton.setVisibility(View.VISIBLE);
        }
        else if (pageType==4){
            titleText.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0622\u062f\u0631\u0633 \u067e\u064a\u0634\u0641\u0631\u0636");
            Toast.makeText(this, "\u0622\u062f\u0631\u0633 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceText.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0622\u062f\u0631\u0633 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");
        }
        // The balance menu entry and its divider are hidden when payUrl is blank or
        // hideBalance is set.
        if (AppUtils.payUrl.trim().length()==0 || AppUtils.hideBalance){
            findViewById(R.id.menu1Lay).setVisibility(View.GONE);
            findViewById(R.id.liout1).setVisibility(View.GONE);
        }
    }
    //endregion
    //region car types
    public void Typ1Click(View view) {
        int index=findTypeIndex(1);
        // AppUtils.carTypeId is sent as "t" in the nearby-driver request and picks the driver
        // icons.
        AppUtils.carTypeId=1;
        // AppUtils.addresses holds the type labels in the same order as AppUtils.ids, so the index
        // from findTypeIndex picks this type's label.
        carTypeText.setText(AppUtils.addresses[index]);
        // Makes the next map-timer tick with a still camera fetch drivers for the new type at
        // once, instead of waiting for the idle count.
        cameraMoved=true;
    }
    public void Typ2Click(View view) {
        int index=findTypeIndex(2);
        AppUtils.carTypeId=2;
        carTypeText.setText(AppUtils.addresses[index]);
        cameraMoved=true;
    }
    public void Typ3Click(View view) {
        int index=findTypeIndex(3);
        AppUtils.carTypeId=3;
        carTypeText.setText(AppUtils.addresses[index]);
        cameraMoved=true;
    }
    public void Typ4Click(View view) {
        int index=findTypeIndex(4);
        AppUtils.carTypeId=4;
        carTypeText.setText(AppUtils.addresses[index]);
        cameraMoved=true;
    }
    public void Typ5Click(View view) {
        int index=findTypeIndex(5);
        AppUtils.carTypeId=5;
        carTypeText.setText(AppUtils.addresses[index]);
        cameraMoved=true;
    }
    public void Typ6Click(View view) {
        int index=findTypeIndex(6);
        AppUtils.carTypeId=6;
        carTypeText.setText(AppUtils.addresses[index]);
        cameraMoved=true;
    }
    public void Typ7Click(View view) {
        int index=findTypeIndex(7);
        AppUtils.carTypeId=7;
        carTypeText.setText(AppUtils.addresses[index]);
        cameraMoved=true;
    }
    /**
     * Returns the position of the first entry in AppUtils.ids equal to num, or 0 if none matches.
     * With ids {1,3,5}, num 3 gives 1 and num 2 gives 0, so a missing type falls back to the first
     * label.
     */
    public int findTypeIndex(int num){
        int index=0;
        for (int i = 0; i <AppUtils.ids.length ; i++) {
            if (AppUtils.ids[i] == num) {
                index = i;
                break;
            }
        }
        return  index;
    }
    //endregion


    //region other functions
    public void startPolling(){
        // Starts at once and repeats every 2000 ms on the timer's own thread; each run only posts
        // the camera check to the main thread.
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {

            public void run() {

                postCameraCheck();

            }

        }, 0, 2000L);
    }

    /**
     * Finishes with the given result. If the map is ready, it first frames all set points and
     * stores a snapshot in AppUtils.mapIcon; without a map it clears mapIcon and finishes at once.
     */
    public void finishWithResult(final Intent intent) {
        if (googleMap==null){
            AppUtils.mapIcon=null;
            setResult(RESULT_OK, intent);
            finish();
        }else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (AppUtils.fromLat>0){
                // Adds the pickup marker if this page never drew one, so it appears in the
                // snapshot.
                if (fromMarker==null){
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(AppUtils.fromLat,AppUtils.fromLng))
                            .title("\u0645\u0628\u062f\u0627\u0621")
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));

                }
                builder.include(new LatLng(AppUtils.fromLat, AppUtils.fromLng));
                // The two corners 0.020 degrees on each side give each point a box at least 0.04
                // degrees wide, so a lone point is not framed at zero size. A pickup at latitude
                // 35.700 spans 35.680 to 35.720.
                builder.include(new LatLng(AppUtils.fromLat-0.020,AppUtils.fromLng-0.020));
                builder.include(new LatLng(AppUtils.fromLat+0.020,AppUtils.fromLng+0.020));
            }
            if (AppUtils.toLat>0){
                builder.include(new LatLng(AppUtils.toLat, AppUtils.toLng));
                builder.include(new LatLng(AppUtils.toLat-0.020,AppUtils.toLng-0.020));
                builder.include(new LatLng(AppUtils.toLat+0.020,AppUtils.toLng+0.020));
            }
            if (AppUtils.to2Lat>0){
                builder.include(new LatLng(AppUtils.to2Lat, AppUtils.to2Lng));
                builder.include(new LatLng(AppUtils.to2Lat-0.020,AppUtils.to2Lng-0.020));
                builder.include(new LatLng(AppUtils.to2Lat+0.020,AppUtils.to2Lng+0.020));
            }
            LatLngBounds bounds = builder.build();
            // moveCamera is used rather than animateCamera, so the framing is in place before the
            // snapshot is requested.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

            GoogleMap.SnapshotReadyCallback snapshotReadyCallback = new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    AppUtils.mapIcon = snapshot;
                    setResult(RESULT_OK, intent);
                    finish();
                }
            };
            // The snapshot is taken asynchronously; the activity finishes only inside the
            // callback, after AppUtils.mapIcon is set.
            googleMap.snapshot(snapshotReadyCallback);
        }
    }

    /**
     * The dark overlay and the side menu scroll view are always shown or hidden together.
     */
    public void setPanelVisible(boolean visible){
        if (visible){
            blackLayer.setVisibility(View.VISIBLE);
            sliderScroll.setVisibility(View.VISIBLE);
        }else{
            blackLayer.setVisibility(View.GONE);
            sliderScroll.setVisibility(View.GONE);
        }
    }

    /**
     * With list false it fills only the address line, using the first result's feature name, or
     * blank if there are none. With list true it rebuilds the search result list from every
     * result.
     */
    public void onAddressesFound(boolean isok,boolean list, List<Address> list2) {
        if (isok) {
            if (!list) {
                if (list2.size() > 0) {
                    address = list2.get(0).getFeatureName();
                    addressText.setText(address);
                }else{
                    addressText.setText("");
                }
            } else {
                // Both lists are cleared together so a row position indexes the same result in
                // each.
                addressLines.clear();
                addresses.clear();
                for (int i = 0; i < list2.size(); i++) {
                    addressLines.add(list2.get(i).getAddressLine(0)+" "+list2.get(i).getFeatureName());
                    addresses.add(list2.get(i));
                }
                // A new adapter is built over addressLines each time. Any click listener set by
                // onPlacesFound is replaced, so rows now read from addresses.
                resultList.setAdapter(new AddressAdapter());
                resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                        // A chosen row moves the camera; the 2-second poll then sees the new
                        // target and reverse-geocodes it.
                        LatLng ltlng = new LatLng(addresses.get(position).getLatitude(), addresses.get(position).getLongitude());
                        address = addresses.get(position).getFeatureName();
                        addressText.setText(address);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ltlng, 14));
                        searchPanel.setVisibility(View.GONE);
                    }
                });

            }
        }
    }

    /**
     * Any running timer is cancelled first. This keeps at most one 400 ms timer alive and avoids
     * scheduling a task that has already been used.
     */
    public void startMapTimer() {
        if (mapTimer != null) {
            stopMapTimer();
        }
        mapTimer = new Timer();
        createMapTimerTask();
        // Ticks every 400 ms from the start; stillness counts and the driver refresh interval are
        // measured in these ticks.
        mapTimer.schedule(mapTimerTask, 0, 400);
    }

    /**
     * Same flow as onAddressesFound, but for GeoPoint results: the first address fills the line,
     * or "-" when empty, and list mode refills places.
     */
    public void onPlacesFound(boolean isok,boolean list, List<GeoPoint> list2) {
        if (isok) {
            if (!list) {
                if (list2.size() > 0) {
                    address = list2.get(0).address;
                    addressText.setText(address);
                }else{
                    addressText.setText("-");
                }
            } else {
                addressLines.clear();
                places.clear();
                for (int i = 0; i < list2.size(); i++) {
                    addressLines.add(list2.get(i).address);
                    places.add(list2.get(i));
                }
                // The listener replaced here reads from places, so rows must come from this same
                // call's results.
                resultList.setAdapter(new AddressAdapter());
                resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                        LatLng ltlng = new LatLng(places.get(position).latitude, places.get(position).longitude);
                        address = places.get(position).address;
                        addressText.setText(address);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ltlng, 14));
                        searchPanel.setVisibility(View.GONE);
                    }
                });

            }
        }
    }
    //endregion

    //region button click
    public void backlyClick(View view){setPanelVisible(false);}

    /**
     * Safe to call when no timer runs; nulling the field lets startMapTimer tell whether a timer
     * is active.
     */
    public void stopMapTimer() {
        if (mapTimer != null) {
            mapTimer.cancel();
            mapTimer = null;
        }
    }

    /**
     * Builds the type menu each time from AppUtils.ids and AppUtils.addresses, anchored to the car
     * type row.
     */
    public void cartypeClick(View view){
        PopupMenu popup = new PopupMenu(this, carTypeLayout);

        for (int i = 0; i < AppUtils.ids.length; i++) {
            // The menu item id is the type id, so the click handler can store it directly in
            // AppUtils.carTypeId.
            popup.getMenu().add(Menu.NONE,AppUtils.ids[i],i,AppUtils.addresses[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                AppUtils.carTypeId=item.getItemId();
                carTypeText.setText(item.getTitle());
                cameraMoved=true;
                // Returning false leaves the click open to any other handler after the type is
                // set.
                return false;
            }
        });

        popup.show();
    }

    // fetches nearby drivers once the camera has settled or after a number of idle ticks
    public void createMapTimerTask() {
        // The task runs on the Timer thread and only posts work to the main-thread handler,
        // because GoogleMap must be read on the main thread.
        mapTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        cameraPosition = googleMap.getCameraPosition().target;
                        // A tick is still when the target matches the previous tick exactly. The
                        // first tick after start differs from the stored 0,0, so it marks a move,
                        // and the next still tick fetches.
                        if (cameraPosition.latitude == lastCameraLat && cameraPosition.longitude == lastCameraLng) {
                            if (pageType==1) {
                                // A fetch happens on the first still tick after a move or type
                                // change. With no change it happens when idleCount exceeds 13:
                                // ticks at counts 0 to 13 only increment, and the 15th still tick
                                // fetches, so a still map refreshes about every 15 × 400 ms = 6 s.
                                if (cameraMoved || idleCount>13) {
                                    cameraMoved = false;
                                    // From Honeycomb on, AsyncTask.execute runs tasks one at a
                                    // time, so the thread pool executor lets a fetch start even if
                                    // an earlier one is still running.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        new DriverFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }else{
                                        new DriverFetchTask().execute();
                                    }
                                    idleCount=0;
                                }else{
                                    idleCount++;
                                }
                            }
                        } else {
                            // Any movement re-arms a fetch, which waits until the camera stops;
                            // idleCount is not reset here.
                            cameraMoved = true;
                            lastCameraLat = cameraPosition.latitude;
                            lastCameraLng = cameraPosition.longitude;
                        }
                    }
                });

            }
        };
    }

    /**
     * Skips this destination. Page 2 clears the first destination and page 3 the second, using 0
     * and "-" as "not set", which finishWithResult and the >0 checks treat as absent.
     */
    public void freeClick(View view){
        if (pageType==2) {
            AppUtils.toLat = 0;
            AppUtils.toLng= 0;
            AppUtils.toAddress= "-";
        }else if (pageType==3) {
            AppUtils.to2Lat = 0;
            AppUtils.to2Lng = 0;
            AppUtils.to2Address="-";
        }
        Intent intent = new Intent();
        // These extras are ints, unlike okClick, which puts doubles.
        intent.putExtra("lat",0);
        intent.putExtra("lng",0);
        intent.putExtra("address","-");
        finishWithResult(intent);
    }

    public void menu1Click(View view){
        setPanelVisible(false);
        startActivity(new Intent(this, BalanceActivity .class));
    }
    public void menu2Click(View view){
        setPanelVisible(false);
        startActivity(new Intent(this, ServiceReportActivity .class));
    }
    public void menu3Click(View view){
        setPanelVisible(false);
        // Type 0 opens Places for browsing only; selectposClick uses type 1 and waits for a
        // result.
        Bundle b = new Bundle();
        b.putInt("type", 0);
        Intent intent = new Intent(this, Places.class);
        intent.putExtras(b);
        startActivity(intent);
    }
    public void menu5Click(View view){
        setPanelVisible(false);
        startActivity(new Intent(this, Score .class));
    }
    public void menu6Click(View view){
        setPanelVisible(false);
        // Cleared before opening the support screen so it starts without a chosen service.
        AppUtils.selectedServiceId=0;
        startActivity(new Intent(this, supportsvrActivity .class));
    }
    public void menu7Click(View view){
        setPanelVisible(false);
        startActivity(new Intent(this, About .class));
    }
    public void menu8Click(View view){
        AppUtils.exitApp(this);
    }
    public void menu9Click(View view){
        AppUtils.shareApp(this);
    }

    public void menuClick(View view){
        setPanelVisible(true);
    }

    public void myposClick(View view){
        // A current latitude of 0 means no location has arrived yet.
        if (AppUtils.currentLat==0)
        {
            Toast.makeText(this,getResources().getString(R.string.gpsNotFindYet), Toast.LENGTH_LONG).show();
        }
        else
        {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.currentLat,AppUtils.currentLng), 15));
            // The toast tells whether the shown point is a GPS fix or another stored position.
            if (AppUtils.gpsFixed) {
                Toast.makeText(this, getResources().getString(R.string.yourpos),Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, getResources().getString(R.string.yourcustompos),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The chosen point is the camera target, the spot under the fixed pin image. Its extras go
     * back to the caller, and the page mode decides which AppUtils fields also keep it.
     */
    public void okClick(View view){
        Intent intent = new Intent();
        LatLng ltlng=googleMap.getCameraPosition().target;
        intent.putExtra("lat",ltlng.latitude);
        intent.putExtra("lng",ltlng.longitude);
        intent.putExtra("address",address);
        // The pickup page finishes directly, without framing or a snapshot.
        if (pageType==1) {
            // AppUtils.fromLat/fromLng store the pickup latitude/longitude. Page types 2 and 3
            // read them back as the start point, and the back key on pages 1 and 2 zeroes them.
            AppUtils.fromLat = ltlng.latitude;
            AppUtils.fromLng = ltlng.longitude;
            AppUtils.pickupAddress = address;
            setResult(RESULT_OK, intent);
            finish();
        }
        else if (pageType==2) {
            // AppUtils.toLat/toLng hold the first destination and to2Lat/to2Lng the
            // second. finishWithResult frames all three.
            AppUtils.toLat = ltlng.latitude;
            AppUtils.toLng = ltlng.longitude;
            AppUtils.toAddress = address;
            // The new destination marker is added before finishWithResult so it is drawn in the
            // snapshot.
            googleMap.addMarker(new MarkerOptions()
                    .position(ltlng)
                    .title("\u0645\u0642\u0635\u062f")
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));
            finishWithResult(intent);
        }
        else if (pageType==3) {
            AppUtils.to2Lat = ltlng.latitude;
            AppUtils.to2Lng = ltlng.longitude;
            AppUtils.to2Address = address;
            googleMap.addMarker(new MarkerOptions()
                    .position(ltlng)
                    .title("\u0645\u0642\u0635\u062f \u062f\u0648\u0645")
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to2)));
            finishWithResult(intent);
        }
        else if (pageType==4) {
            // Page 4 returns the point without storing it in AppUtils.
            Intent intent2 = new Intent();
            intent2.putExtra("address",address);
            intent2.putExtra("lat",ltlng.latitude);
            intent2.putExtra("lng",ltlng.longitude);
            setResult(RESULT_OK, intent2);
            finish();
        }
    }
    //endregion

    //region result
    @Override
    protected void onActivityResult(int requestCode, final int resultCode,final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes: 1 is voice search, 2 is place autocomplete and 3 is a saved place from
        // Places.
        if (requestCode== 1){
            if (resultCode == RESULT_OK && null != intent) {
                // The recognizer's first, best-ranked phrase is used as the search text.
                ArrayList<String> voiceResults = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                Toast.makeText(this, voiceResults.get(0), Toast.LENGTH_LONG).show();
                searchTitleText.setText(voiceResults.get(0));
                resultList.setAdapter(null);
                searchPanel.setVisibility(View.VISIBLE);
                // The old list is cleared and the panel is opened before the geocode starts, so
                // stale rows do not show while it runs.
                GeocodeTask task = new GeocodeTask(this, voiceResults.get(0), 0, 0);
                task.execute();
            }
        }else if (requestCode== 2){
            if (resultCode == RESULT_OK) {
                // Only the camera moves here; the address follows from the next poll's
                // reverse-geocode.
                Place place = PlaceAutocomplete.getPlace(this, intent);
                LatLng ltlng = place.getLatLng();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ltlng, 14));
            }

        } else if (requestCode== 3){
            if (resultCode == RESULT_OK) {
                LatLng lg=new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
                address = intent.getStringExtra("address");
                // Storing the saved place's point and address makes the camera poll skip
                // reverse-geocoding once the camera settles within 0.00015 degrees of it, so the
                // saved address is kept.
                AppUtils.destAddress=address;
                AppUtils.latitude=intent.getDoubleExtra("lat", 0);
                AppUtils.longitude=intent.getDoubleExtra("lng", 0);
                addressText.setText(address);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lg, 14));
            }
        }
    }
    //endregion

    //region on click
    public void voiceClick(View v){
        //get the Intent
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        //set the package
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        //set the language model
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.EXTRA_LANGUAGE_MODEL);
        //set the language
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        //check if the intent launches properly
        try {
            // The result comes back in onActivityResult with request code 1.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            //if no speech service exist on the device.
            Toast.makeText(this, getResources().getString(R.string.noSupportVoiceReg),
                    Toast.LENGTH_LONG).show();
        }

    }

    public void searchClick(View v){
        try {
            // Autocomplete suggestions are limited to Iran by its country code.
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setCountry("IR")
                    .build();
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                    .setFilter(typeFilter)
                    .build(this);
            startActivityForResult(intent, 2);
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
        }
    }

    public void selectposClick(View v){
        Bundle b = new Bundle();
        b.putInt("type", 1);
        Intent intent = new Intent(this, Places.class);
        intent.putExtras(b);
        // Request code 3 returns the chosen place's lat, lng and address to onActivityResult.
        startActivityForResult(intent, 3);
    }
    //endregion

    //region override methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapfr);
        // The map loads asynchronously; map setup, timers and polling wait for onMapReady.
        mapFragment.getMapAsync(this);
        address="";
        // pageType must be set before initViews, which builds the page from it.
        if (getIntent().hasExtra("type")){
            pageType = getIntent().getIntExtra("type", 1);
        }
        initViews();
        // Shows the label of the stored car type. If no id matches, the label keeps its layout
        // text.
        for (int i = 0; i <AppUtils.ids.length ; i++) {
            if (AppUtils.carTypeId==AppUtils.ids[i]){
                carTypeText.setText(AppUtils.addresses[i]);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes overlays in order: first the menu panel, then the search panel, and only
        // then the page.
        boolean isHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (blackLayer.getVisibility()==View.VISIBLE){
                setPanelVisible(false);
                isHandled=true;
            }else
            if (searchPanel.getVisibility()==View.VISIBLE){
                searchPanel.setVisibility(View.GONE);
                isHandled=true;
            }
            else if (pageType<=2){
                AppUtils.fromLat=0;
                AppUtils.fromLng=0;
                AppUtils.pickupAddress="";
                finish();
                isHandled=true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            setPanelVisible(true);
            isHandled=true;
        }
        // Keys this method did not handle go to the default activity handling.
        if (!isHandled) isHandled = super.onKeyDown(keyCode, event);
        return isHandled;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Traffic is drawn on the map.
        this.googleMap.setTrafficEnabled(true);
        if (pageType==1) {
            posImage.setImageResource(R.mipmap.pos_from_ex);
        }
        else if (pageType==2) {
            posImage.setImageResource(R.mipmap.pos_to_ex);
        }
        else if (pageType==3) {
            posImage.setImageResource(R.mipmap.pos_to2_ex);
        }else{
            posImage.setImageResource(R.mipmap.pos);
        }
        // Only warns; the page still works without location, starting from the extras or a fixed
        // point.
        if (!AppUtils.isGpsEnabled((Context) this)){
            Toast.makeText(this, "\u062c\u06cc \u067e\u06cc \u0627\u0633 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644 \u0646\u064a\u0633\u062a. \u062c\u06cc \u067e\u06cc \u0627\u0633 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u064a\u062f \u062a\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627 \u0631\u0627 \u0628\u064a\u0627\u0628\u062f.",Toast.LENGTH_LONG).show();
        }

        Bundle extras = getIntent().getExtras();
        // pageType is read again from the extras here.
        pageType=extras.getInt("type");
        LatLng ltlng ;
        // A caller-supplied point and address take precedence over the device location.
        if (extras.containsKey("lat")){
            ltlng = new LatLng(extras.getDouble("lat"), extras.getDouble("lng"));
            address=extras.getString("address");
        }
        else{
            // A current location marks the location offer as done, so DriverFetchTask will not ask
            // to move there.
            if(AppUtils.currentLat!=0){
                ltlng = new LatLng(AppUtils.currentLat, AppUtils.currentLng);
                promptedLocation=true;
            }else{
                promptedLocation=false;
                // Fixed fallback center, used when the caller gives no point and no location has
                // arrived yet.
                ltlng = new LatLng(30.667300, 51.579749);
            }
        }
        // Pages 1 and 4 center on the start point and run the map timer. The driver fetch inside
        // it runs only on page 1, so on page 4 the timer only tracks camera movement.
        if (pageType==1 || pageType==4) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ltlng, 14));
            startMapTimer();
        }
        else if ( pageType==2) {
            // The null checks stop a second marker from being added when initViews has already
            // placed one.
            if (fromMarker==null){
                fromMarker=googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(AppUtils.fromLat,AppUtils.fromLng ))
                        .title("\u0645\u0628\u062f\u0627\u0621")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.fromLat,AppUtils.fromLng), 14));
            }
        }
        else if (pageType==3) {
            // Page 3 prefers showing the first destination, and shows the pickup only when no
            // first destination is set.
            if (toMarker==null && AppUtils.toLat>0){
                toMarker=googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(AppUtils.toLat,AppUtils.toLng ))
                        .title("\u0645\u0642\u0635\u062f")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.toLat,AppUtils.toLng), 14));
            }else
            if (fromMarker==null){
                fromMarker=googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(AppUtils.fromLat,AppUtils.fromLng ))
                        .title("\u0645\u0628\u062f\u0627\u0621")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.fromLat,AppUtils.fromLng), 14));
            }
        }
        // The geocode poll runs on every page and is started only here, after the map exists.
        startPolling();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending driver fetches finishing while paused skip their redraw.
        resumed=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the timers' threads would go on posting to a closed screen
        stopMapTimer();
        // The poll timer is cancelled here; it is not otherwise stopped while the activity lives.
        if (pollTimer != null) pollTimer.cancel();
    }
    //endregion

    //region properties
    double lastCameraLat=0;
    /**
     * Map-timer state: the previous tick's camera target, whether a fetch is pending (cameraMoved)
     * and how many still ticks have passed without one (idleCount). DriverFetchTask reads
     * cameraMoved to tell if the camera moved during its request.
     */
    double lastCameraLng=0;
    boolean cameraMoved=false;
    int idleCount=0;
    //endregion

    //region Inner Class
    class AddressAdapter extends ArrayAdapter<String>
    {
        /**
         * The adapter uses the activity's addressLines list as its data, so refilling that list
         * and setting a new adapter updates the rows.
         */
        AddressAdapter ()
        {
            super (Choose.this, R.layout.row_place, R.id.addressT, addressLines);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            // The superclass fills the row's address text from addressLines; only the font is
            // changed here.
            View row=super.getView (position, convertView, parent);
            TextView addressT=(TextView)row.findViewById (R.id.addressT);

            addressT.setTypeface(AppUtils.fontBody);

            return(row);
        }

    }

    /**
     * Runs one nearby-driver request for the current camera target and car type, then replaces the
     * driver markers on the main thread.
     */
    class DriverFetchTask extends AsyncTask<Void,String,Void>{

        ArrayList<String> driverLines=new ArrayList<String>();
        /**
         * Raw server reply; it stays empty when the request is skipped, which onPostExecute treats
         * as no drivers.
         */
        String response="";

        public  DriverFetchTask(){

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The form body sends the car type as t, the latitude as x, the longitude as y, and
            // the passenger id.
            String postData="t="+String.valueOf(AppUtils.carTypeId)+"&x="+String.valueOf(cameraPosition.latitude)+"&y="+String.valueOf(cameraPosition.longitude)+"&id="+AppUtils.passengerIdText;
            // The request is skipped if the camera moved after this task was started, since its
            // position is already out of date.
            if (!cameraMoved) {
                response = AppUtils.postRequest("near", postData,0);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... pTime) {
        }

        @Override
        protected void onPostExecute(Void params) {
            // On the pickup page, if a location arrives after the page opened elsewhere, the user
            // is asked once whether to move the map there.
            if (AppUtils.currentLat>0 && AppUtils.currentLng>0 && pageType==1 && !promptedLocation) {
                promptedLocation=true;
                AppUtils.showDialog(Choose.this,"\u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627", "\u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627 \u0631\u0627 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a. \u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u0628\u0631 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u0628\u0647 \u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627 \u0631\u062c\u0648\u0639 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new AppUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int button) {
                        // Button 1 is the confirming choice; other choices leave the map where it
                        // is.
                        if (button == 1) {
                            LatLng ltlng = new LatLng(AppUtils.currentLat, AppUtils.currentLng);
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ltlng, 14));
                        }
                    }
                });
            }
            // Markers are redrawn only when the camera has stayed still since the fetch and the
            // page is in the foreground.
            if (!cameraMoved && resumed) {
                try {
                    for (int i = markers.size() - 1; i >= 0; i--) {
                        markers.get(i).remove();
                    }
                    markers.clear();
                    // clear() also removes any marker not kept in the markers list.
                    googleMap.clear();
                    // The no-driver text is set first, so an empty, malformed or failed reply
                    // leaves it showing.
                    priceText.setText(getString(R.string.noMac30));
                    if (response.length()>=3 && response.contains("{") && response.contains("}")) {
                        // Keeps only the text from the first "{" to the last "}", so characters
                        // before or after the JSON object do not break parsing.
                        response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                        JSONObject mainResponse = new JSONObject(response);
                        // A res value of 0 or less means no driver list is drawn.
                        int res = mainResponse.getInt("res");
                        if (res > 0) {
                            markers.clear();
                            JSONArray drivers = mainResponse.getJSONArray("drivers");
                            for (int i = 0; i < drivers.length(); i++) {
                                // icon variant rotates with the index, icon kind follows the car type
                                int imgId=(i%3==0? (AppUtils.carTypeId==3 || AppUtils.carTypeId==7?R.mipmap.pos_motor2:
                                        (AppUtils.carTypeId==2 ?R.mipmap.pos_carlux2:(AppUtils.carTypeId==3?R.mipmap.pos_carb2: (AppUtils.carTypeId==4 || AppUtils.carTypeId==5?R.mipmap.pos_carbb2: R.mipmap.pos_car2))))
                                        : (i%3==1 ? (AppUtils.carTypeId==3 ||AppUtils.carTypeId==7?R.mipmap.pos_motor3:
                                        (AppUtils.carTypeId==2 ?R.mipmap.pos_carlux3:(AppUtils.carTypeId==3?R.mipmap.pos_carb3: (AppUtils.carTypeId==4 || AppUtils.carTypeId==5?R.mipmap.pos_carbb3:R.mipmap.pos_car3))))
                                        :(AppUtils.carTypeId==3 ||AppUtils.carTypeId==7?R.mipmap.pos_motor4:
                                        (AppUtils.carTypeId==2 ?R.mipmap.pos_carlux4:(AppUtils.carTypeId==3?R.mipmap.pos_carb4: (AppUtils.carTypeId==4 || AppUtils.carTypeId==5?R.mipmap.pos_carbb4:R.mipmap.pos_car4))))));

                                // Each driver entry must have lat, lng and code. A missing field
                                // throws, the rest of the loop is skipped, and markers added so
                                // far stay.
                                JSONObject obj = drivers.getJSONObject(i);
                                Marker marker = googleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(obj.getDouble("lat"), obj.getDouble("lng")))
                                        .title("\u06a9\u062f " + obj.getString("code"))
                                        .icon(BitmapDescriptorFactory.fromResource(imgId)));
                                markers.add(marker);
                            }
                            // The status line shows how many drivers were drawn, or the no-driver
                            // text for an empty list.
                            if (drivers.length()==0){
                                priceText.setText(getString(R.string.noMac30));
                            }else
                                priceText.setText(String.valueOf(drivers.length()) + " " + getString(R.string.mac30Persent));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    //endregion

}
//endregion
