/*
 * Manages the saved places held in AppUtils.places and stored in AppUtils.prefs as a count plus
 * keys numbered by index. refreshList always reloads from prefs before rebuilding the list, so
 * every edit runs savePlaces first. Adding and moving a place go through Choose with type 4 and
 * request codes 1 and 2. Renaming goes through placeEditActivity with code 3, and onActivityResult
 * applies each result. When started with type 1, tapping a place returns it to the caller instead
 * of opening the menu.
 */
package com.melrevio.denatex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Places extends Activity {

    /**
     * Taken from the "type" extra, defaulting to 0; 1 switches tapping into picker mode.
     */
    int mode;
    TextView emptyView;
    public ListView listView;

    public void backClick(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    /**
     * Writes "placesC" and, for each index, "ad", "lat" and "lng" as strings. Keys left from a
     * longer list remain but are never read. After going from 3 places to 2, "ad2" stays, but the
     * count of 2 stops loadPlaces before it.
     */
    public static void savePlaces()
    {
        SharedPreferences.Editor edit = AppUtils.prefs.edit();
        edit.putInt("placesC",AppUtils.places.size());
        for(int i=0;i<AppUtils.places.size();i++)
        {
            edit.putString("ad"+String.valueOf(i),AppUtils.places.get(i).address);
            edit.putString("lat"+String.valueOf(i),String.valueOf(AppUtils.places.get(i).latitude));
            edit.putString("lng"+String.valueOf(i),String.valueOf(AppUtils.places.get(i).longitude));
        }
        edit.apply();
    }
    private void initViews()
    {
        TextView titleT = (TextView)findViewById(R.id.titleT);
        titleT.setTypeface(AppUtils.fontTitle);
        emptyView = (TextView)findViewById(R.id.msgT);
        listView=(ListView)findViewById(R.id.list);
        emptyView.setTypeface(AppUtils.fontTitle);

        TextView addT = (TextView)findViewById(R.id.payb);
        addT.setTypeface(AppUtils.fontTitle);




    }
    /**
     * Position of the last tapped or long-pressed row. The results for codes 2 and 3 are applied
     * to this index.
     */
    int selectedIndex;

    /**
     * Opens Choose with type 4 and request code 1; the toast shows the selectforplace string while
     * the user picks.
     */
    public void addClick(View v)
    {
        Bundle b = new Bundle();
        b.putInt("type", 4);
        Intent tIntent = new Intent(Places.this, Choose.class);

        tIntent.putExtras(b);
        Toast.makeText(Places.this,getResources().getString(R.string.selectforplace),Toast.LENGTH_LONG).show();
        startActivityForResult(tIntent,1);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data!=null) {
                // A new place is appended, and missing coordinates default to 0.
                AppUtils.places.add(new Place(data.getStringExtra("address"),data.getDoubleExtra("lat", 0),data.getDoubleExtra("lng", 0)));
                savePlaces();
                refreshList();
            }

        }
        else if (requestCode==2)
        {
            if (resultCode == RESULT_OK) {
                AppUtils.places.get(selectedIndex).address=data.getStringExtra("address");
                AppUtils.places.get(selectedIndex).latitude=data.getDoubleExtra("lat", 0);
                AppUtils.places.get(selectedIndex).longitude=data.getDoubleExtra("lng", 0);
                savePlaces();
                refreshList();
            }}
        else if (requestCode==3)
        {
            if (resultCode == RESULT_OK) {
                AppUtils.places.get(selectedIndex).address=data.getStringExtra("address");
                savePlaces();
                refreshList();
            }}
    }
    /**
     * Clears the shared list and rebuilds it from prefs. A missing address becomes "-", and
     * missing coordinates are read from "0".
     */
    public void loadPlaces()
    {
        int p = AppUtils.prefs.getInt("placesC", 0);
        AppUtils.places.clear();
        for(int i=0;i<p;i++)
        {
            Place pp=new Place(AppUtils.prefs.getString("ad"+String.valueOf(i),"-"),Double.valueOf(AppUtils.prefs.getString("lat"+String.valueOf(i),"0")),Double.valueOf(AppUtils.prefs.getString("lng"+String.valueOf(i),"0")));
            AppUtils.places.add(pp);
        }

    }
    ArrayList<String> addresses = new ArrayList<String>();

    /**
     * The list is reloaded from prefs on every call, so in-memory changes that were not saved
     * first would be overwritten here.
     */
    public void refreshList()
    {
        addresses.clear();
        loadPlaces();
        if (AppUtils.places.size()==0)
        {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            for(int i=0;i<AppUtils.places.size();i++)
            {
                addresses.add(AppUtils.places.get(i).address);

            }
            listView.setAdapter(new PlaceAdapter());
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex=position;
                    PopupMenu popup = new PopupMenu(Places.this,emptyView);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.place_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();

                            // "change" reopens Choose with the current values under code 2. "edit"
                            // opens placeEditActivity with the address under code 3. Any other
                            // menu item deletes the place.
                            if (id == R.id.change) {
                                Bundle b = new Bundle();
                                b.putString("address", AppUtils.places.get(selectedIndex).address);
                                b.putInt("type", 4);
                                b.putDouble("lat", AppUtils.places.get(selectedIndex).latitude);
                                b.putDouble("lng", AppUtils.places.get(selectedIndex).longitude);
                                Intent tIntent = new Intent(Places.this, Choose.class);

                                tIntent.putExtras(b);
                                startActivityForResult(tIntent, 2);
                                Toast.makeText(Places.this,getResources().getString(R.string.selectedit),Toast.LENGTH_LONG).show();
                            } else if (id == R.id.edit) {
                                Bundle b = new Bundle();
                                b.putString("address", AppUtils.places.get(selectedIndex).address);

                                Intent tIntent = new Intent(Places.this, placeEditActivity.class);

                                tIntent.putExtras(b);
                                startActivityForResult(tIntent, 3);
                            }
                            else
                            {
                                // Deleting saves the shorter list and redraws it, so the stored
                                // count drops by one.
                                AppUtils.places.remove(selectedIndex);
                                savePlaces();
                                refreshList();
                            }
                            return true;
                        }
                    });
                    popup.show();
                    return true;
                }
            });

            // In picker mode a tap returns the place's address, lat and lng with RESULT_OK.
            // Otherwise it opens the same menu as a long press.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex=position;
                    // in picker mode the chosen place is returned to the caller
                    if (mode==1)
                    {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("address", AppUtils.places.get(selectedIndex).address);
                        returnIntent.putExtra("lat", AppUtils.places.get(selectedIndex).latitude);
                        returnIntent.putExtra("lng", AppUtils.places.get(selectedIndex).longitude);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                    else
                    {
                        PopupMenu popup = new PopupMenu(Places.this,emptyView);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.place_menu, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                int id=item.getItemId();
                                if (id==R.id.change)
                                {
                                    Bundle b = new Bundle();
                                    b.putString("address", AppUtils.places.get(selectedIndex).address);
                                    b.putInt("type",4);
                                    b.putDouble("lat", AppUtils.places.get(selectedIndex).latitude);
                                    b.putDouble("lng", AppUtils.places.get(selectedIndex).longitude);
                                    Intent tIntent = new Intent(Places.this, Choose.class);

                                    tIntent.putExtras(b);
                                    startActivityForResult(tIntent,2);
                                    Toast.makeText(Places.this,getResources().getString(R.string.selectedit),Toast.LENGTH_LONG).show();
                                }
                                else if (id==R.id.edit)
                                {
                                    Bundle b = new Bundle();
                                    b.putString("address",AppUtils.places.get(selectedIndex).address);

                                    Intent tIntent = new Intent(Places.this, placeEditActivity.class);

                                    tIntent.putExtras(b);
                                    startActivityForResult(tIntent,3);
                                }
                                else
                                {
                                    AppUtils.places.remove(selectedIndex);
                                    savePlaces();
                                    refreshList();
                                }
                                return true;
                            }
                        });
                        popup.show();

                    }
                }
            });

        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);
        Bundle b = getIntent().getExtras();
        if (b.containsKey("type"))
            mode=b.getInt("type");
        else
            mode=0;
        initViews();

        refreshList();

    }
    /**
     * Holds one place's address and coordinates; the fields are changed directly by
     * onActivityResult.
     */
    class Place
    {
        public String address;
        public double latitude;
        public double longitude;
        public Place(String addr,double lat,double lng)
        {
            address=addr;
            latitude=lat;
            longitude=lng;
        }
    }
    /**
     * Binds addresses to row_place and sets each row's text in the body font.
     */
    class PlaceAdapter extends ArrayAdapter<String>
    {


        PlaceAdapter()
        {
            super(Places.this,R.layout.row_place,R.id.addressT,addresses);

        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);

            TextView title=(TextView)row.findViewById(R.id.addressT);
            title.setTypeface(AppUtils.fontBody);
            title.setText(addresses.get(position));

            return row;

        }



    }
}
