/*
 * Keeps the app's process-wide state in static fields (credentials, server addresses, trip points,
 * tariff arrays, fonts, preferences) and offers the helpers the activities share. initApp has to
 * run first: it installs a cookie manager, loads the fonts, opens prefs and restores the saved
 * server addresses, and both postRequest and addShortcut dereference prefs. Server calls go
 * postRequest, then buildApiUrl, then httpPost. httpPost turns every failure into an empty string,
 * and postRequest takes that as the cue to swap to the backup server and try once more.
 */
package com.melrevio.denatex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AppUtils {
    public static String agencyIp ="";
    public static String carPlate="";
    public static String userId ="";
    public static String password = "";
    public static double latitude=0.0;
    public static double longitude=0.0;
    public static double accuracy=0;
    public static String carModel="";
    public static String carColor="";
    public static int driverCode=0;
    public static int agencyId=0;
    public static int pageCount=1;
    public static int driverId;
    public static double fromLat=0.0;
    public static double fromLng=0.0;
    public static double toLat=0.0;
    public static double routeDistance=0.0;
    public static double routeCost=0.0;
    public static double extraCharge=0.0;
    public static double toLng=0.0;
    public static double to2Lat=0.0;
    public static double to2Lng=0.0;
    public static double currentLat=0.0;
    public static double currentLng=0.0;
    public static boolean willBack=false;
    /**
     * -1 is the value resetTripState puts back.
     */
    public static int stopIndex=-1;
    public static int rideId;
    public static double currentSpeedKmh=0.0;
    public static int serverRideId;
    public static int attemptCount;
    public static String pickupAddress;
    public static String destAddress;
    public static String toAddress="";
    public static String to2Address="";
    public static String cargoWeight="";
    public static String cargoValue="";
    public static String passengerIdText="";
    public static String priceText;
    public static String statusText;
    public static String phoneNo="";
    public static String deviceNameText="";
    public static ArrayList<String> pointPrices=new ArrayList<String>();
    public static ArrayList<Location> locationTrail=new ArrayList<Location>();
    public static Bitmap mapIcon;
    public static String currencyName="";
    public static ArrayList<Places.Place> places = new ArrayList<Places.Place>();
    public static boolean isRial=false;
    public static String cityName;
    public static boolean isSearching=false;
    public static int selectedServiceId=0;
    /**
     * One shared slot: showDialog overwrites it and both button listeners read it only at click
     * time, so an older dialog still on screen reports its click to the most recent callback.
     */
    public static DialogCallback dialogCallback;
    public static boolean isSearchingFlag=false;
    public static String serviceCode="";
    public static double tripCost;
    public static boolean payInternal;
    public static boolean directCalc;
    public static boolean serverOnly;
    public static boolean serverClient;
    public static boolean directPay;
    public static boolean roundTo500;
    public static boolean exitRequested=false;
    public static String pendingQuery="";
    public static double appVersion=1;
    public static double savedLat=0.0;
    public static double savedLng=0.0;
    public static double offPercent=0.0;
    public static String driverMobile="";
    public static String agencyPhone="";
    public static String driverName="";
    public static String agencyName="";
    public static String payUrl="";
    public static double distance=0.0;
    public static double routeTime=0.0;
    public static boolean gpsFixed=false;
    public static boolean hideBalance=false;

    public static boolean locationUpdatesStarted=false;
    public static int  passengerId;
    public static boolean loggedIn;
    public static String userName;
    public static double defaultPay;
    public static double finalPrice;
    public static double totalDistance;
    public static double altitude;
    /**
     * Empty means no failover, because postRequest only switches servers when this holds at least
     * three characters.
     */
    public static String backupIp="";
    public static String aboutUrl="";
    public static String carType="";
    public static int carTypeId=1;
    public static String sessionIdText;
    public static boolean tripActive=false;
    public static String trackUrl="";
    public static int offCode;
    public static String[] titles;
    public static  String[] addresses;
    public static int[] ids;
    public static double[] roundTripPercents;
    public static double[] startPrices;
    public static double[] minPrices;
    public static double[] kmPrices;
    public static double[] extraKmPrices;
    public static double[] stopPrices;
    public static int[] nightStartHours;
    public static  String[] names;
    public static double[] extraKms;
    public static double[] minKms;
    public static double[] nightPercents;
    public static int[] nightEndHours;
    /**
     * Default kept until initApp loads the saved ip1 value; postRequest may swap it with backupIp.
     */
    public static String serverIp="203.0.113.10:43512";
    /**
     * Null until initApp runs; postRequest's failover and addShortcut write through it.
     */
    public static SharedPreferences prefs;
    public static Typeface fontDate;
    public static Typeface fontBody;
    public static Typeface fontTitle;


    /**
     * showDialog passes 1 for the positive button and 2 for the negative one.
     */
    static interface DialogCallback{
        void onButtonClick(int buttonIndex);
    }

    /**
     * Strips one leading zero, then a leading 98, then up to three more zeros. For example,
     * "0989121234567" loses its 0 and then its 98, giving "9121234567". A null phone throws
     * NullPointerException.
     */
    static public String normalizePhone(String phone){
        String pNew=phone;
        if (pNew.startsWith("0")) pNew=pNew.substring(1);
        if (pNew.startsWith("98")) pNew=pNew.substring(2);
        if (pNew.startsWith("0")) pNew=pNew.substring(1);
        if (pNew.startsWith("0")) pNew=pNew.substring(1);
        if (pNew.startsWith("0")) pNew=pNew.substring(1);
        return pNew;
    }
    static public String buildApiUrl(String ipPort,String service){
        return "https://" +ipPort + "/mc/cu/" + service +".php";
    }
    /**
     * vars, when not empty, must already be form-encoded pairs without a leading &; uu and pp are
     * appended to it, and only the password is URL-encoded. timeOut is the read timeout in ms, and
     * 0 or less means 14 s in httpPost.
     */
    static public String postRequest(String operation,String vars,int timeOut){
        String params=vars;
        // The Java platform guarantees UTF-8 support, so the empty catch is never reached and
        // params always gets the credentials.
        try {
            if (params.length()==0){
                params="uu=" + userId + "&pp=" + URLEncoder.encode(password, "UTF-8");
            } else {
                params += "&uu=" + userId + "&pp=" + URLEncoder.encode(password, "UTF-8");
            }
        }
        catch(  UnsupportedEncodingException e){}
        String result=httpPost(buildApiUrl(serverIp,operation),params,timeOut);
        // on an empty reply, swap to the backup server and retry once
        if (result.length()<=0 && backupIp.length()>=3){
            String tmp= AppUtils.serverIp;
            AppUtils.serverIp =AppUtils.backupIp;
            AppUtils.backupIp=tmp;
            // Both addresses are saved under ip1 and ip2 so the next initApp starts with the
            // server that is now primary; a later empty reply swaps them back again.
            SharedPreferences.Editor editor =  prefs.edit();
            editor.putString("ip2", AppUtils.backupIp);
            editor.putString("ip1", AppUtils.serverIp);
            editor.apply();
            // The retry's result is returned as it is, even when it is empty too.
            result = httpPost(buildApiUrl(serverIp,operation),params,timeOut);
        }
        return  result;
    }

    /**
     * Clears only the chosen points, addresses, agency, driver, stop and cargo fields of a trip.
     * Current position, prices, ride ids and login state are left as they are.
     */
    static public void resetTripState(){
        fromLat=0.0;
        fromLng=0.0;
        toLat=0.0;
        toLng=0.0;
        to2Lat=0.0;
        to2Lng=0.0;
        agencyId=0;
        toAddress="";
        to2Address="";
        tripActive=false;
        driverId=0;
        stopIndex=-1;
        willBack=false;
        cargoWeight="";
        cargoValue="";
    }
    static public void exitApp(Activity ca){
        exitRequested=true;
        // The task is sent to the back before the process is killed, so the app leaves the screen
        // first.
        ca.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * c may be null, and then the buttons only dismiss the dialog. Any exception while building or
     * showing is swallowed, so no dialog appears and c is never called.
     */
    static public void showDialog(Activity ca,String title,String message,String positive,String negative,DialogCallback c){
        dialogCallback=c;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ca, R.style.MyAlertDialogStyle);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (dialogCallback != null) dialogCallback. onButtonClick(1);
               }
            });

            if (negative != "")
                builder.setNegativeButton( negative,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialogCallback != null) dialogCallback. onButtonClick(2);
                    }
                });

            builder.show();
        } catch(Exception e){
        }
    }
    static public    void updateLocation(Location location){
        currentLat=location.getLatitude();
        currentLng=location.getLongitude();
        // getSpeed is in metres per second, so ×3600/1000 gives km/h, and the int cast truncates:
        // 13.9 m/s is 50.04 km/h, stored as 50.0.
        currentSpeedKmh = (int) ((location.getSpeed()*3600) / 1000);
    }
    /**
     * True when either the GPS or the network provider is enabled. A missing service or any other
     * exception yields false.
     */
    public static boolean isGpsEnabled(Context context){
        boolean result=false;
        try {
            LocationManager locationManager= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            result=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (result==false){
                result=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex){
            result=false;
        }

        return result;
    }
    public static boolean initApp(FragmentActivity appContext){
        // A process-wide default cookie store lets HttpURLConnection keep server cookies between
        // httpPost calls.
        CookieHandler.setDefault(new CookieManager());
        boolean result=true;
        fontBody= Typeface.createFromAsset(appContext.getAssets(),"font/btitr.ttf");
        fontDate= Typeface.createFromAsset(appContext.getAssets(),"font/byekan.ttf");
        fontTitle= Typeface.createFromAsset(appContext.getAssets(),"font/broya.ttf");
        prefs =appContext.getSharedPreferences(
                "com.melrevio.denatex.settings",
                Context.MODE_PRIVATE);
        // Passenger and ride ids restart at 0 on every launch. The stored name and both addresses
        // are reloaded, and a field keeps its initial value when its key was never saved.
        passengerId =0;
        rideId=0;

        userName= prefs.getString("Name","");
        serverIp= prefs.getString("ip1",serverIp);
        backupIp= prefs.getString("ip2",backupIp);
        // Always true in this code.
        return result;
    }



    /**
     * Replaces =, &, ' and " with spaces so user text does not add or split fields in a form body.
     * Length is kept, so "a=b&c" becomes "a b c". A null value throws.
     */
    public static String sanitize(String value){
        StringBuilder sb=new StringBuilder(value);
        String result= sb.toString().replace('=',' ');
        result= result.replace('&',' ');
        result= result.replace("\'"," ");
        result= result.replace('"',' ');
        return result;
    }
    static public boolean isNetworkAvailable(Context appContext) {
        ConnectivityManager connMgr = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // a device without a mobile radio (or without wifi) has no NetworkInfo of that type
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Any state other than DISCONNECTED counts as available, so CONNECTING or SUSPENDED also
        // returns true.
        return  ((mobile != null && mobile.getState() != NetworkInfo.State.DISCONNECTED) ||
                (wifi != null && wifi.getState() != NetworkInfo.State.DISCONNECTED));
    }
    /**
     * sec must be a decimal integer string, or Integer.parseInt throws NumberFormatException.
     * Integer division drops remainders: 3725 gives 1 hour and 2 minutes with the 5 seconds
     * dropped, 125 gives 2 minutes and 5 seconds, and exactly 60 falls to the seconds-only branch.
     */
    public static String formatDuration(String sec){
        int secs=Integer.parseInt(sec);
        String result="";
        if (secs >= 60*60) {
            int h,m;
            h=Math.round(secs/3600);
            m=Math.round((secs-h*3600)/60);
            result=String.valueOf(h) + " \u0633\u0627\u0639\u062a \u0648 " + String.valueOf(m) + " \u062f\u0642\u064a\u0642\u0647 ";
        } else if (secs>60){
            int s,m;
            m=Math.round(secs/60);
            s=Math.round(secs-m*60);
            result=String.valueOf(m) + " \u062f\u0642\u064a\u0642\u0647 \u0648 " + String.valueOf(s) + " \u062b\u0627\u0646\u064a\u0647 ";
        } else {
            result=String.valueOf(secs) + " \u062b\u0627\u0646\u064a\u0647 " ;
        }
        return result;
    }

    /**
     * Broadcasts the launcher's install-shortcut intent pointing at CabStart, then records shAdded
     * as true in prefs, which must already be set by initApp.
     */
    public static void addShortcut(Context ct)
    {
        //Adding shortcut for CabStart
        //on Home screen
        Intent shortcutIntent = new Intent(ct,
                CabStart.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,ct.getResources().getString(R.string.app_namefa));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(ct,
                        R.mipmap.ic_launcher));

        addIntent
                .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
        ct.sendBroadcast(addIntent);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shAdded", true);
        editor.apply();
    }

    /**
     * Starts the plain-text ACTION_SEND directly, without a chooser, and the text is fixed.
     */
    public static void shareApp(Context ctx){
        final String appPackageName = ctx.getPackageName();
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,"\u062c\u0647\u062a \u062f\u0631\u064a\u0627\u0641\u062a \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0646\u0627\u062a\u06a9\u0633 \u0627\u0632 \u0644\u064a\u0646\u06a9 \u0632\u064a\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f : https://cafebazaar.ir/app/com.melrevio.denatex/?l=fa" );
        sharingIntent.setType("text/plain");
        ctx.startActivity(sharingIntent);
    }

    /**
     * Returns the whole reply body, or an empty string on any failure. Failures include a bad URL,
     * a timeout and an HTTP error status, since getInputStream throws for those.
     */
    public static String httpPost(String httpsURL,String values,int timeOuts) {
        String response="";
        HttpURLConnection conn=null;
        try {
            URL uri = new URL(httpsURL);
            conn= (HttpURLConnection) uri.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The connect timeout is fixed at 14 s. timeOuts only sets the read timeout, and 0 or
            // less also means 14 s.
            conn.setConnectTimeout(14000);

            if (timeOuts<=0){
                conn.setReadTimeout(14000);
            } else {
                conn.setReadTimeout(timeOuts);
            }
            conn.setRequestProperty("Content-Language", "fa-IR");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
            // writeBytes sends only the low byte of each char, so values must already be ASCII,
            // which URLEncoder output is.
            dataOutputStream.writeBytes(values);
            dataOutputStream.flush();
            dataOutputStream.close();

            InputStream is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer res = new StringBuffer();
            // readLine drops line terminators, so the lines of a multi-line reply are joined with
            // nothing between them.
            while ((line = rd.readLine()) != null) {
                res.append(line);
            }
            rd.close();
            response=res.toString();
        } catch (Exception e) {
            response="";
        }
        finally {
            if (conn!=null) {
                // Runs on success and failure alike, after the streams are closed.
                conn.disconnect();
            }
        }
        return response;
    }




}
