/*
 * Robolectric tests of the trip flow, each run against a new StandInServer that
 * TestSupport.startServer sets up and tearDown stops. Most tests start logged in, follow CabStart
 * to the pickup and destination Choose screens, and move the map camera the way a user's drag
 * would. They then check what CabStart shows, what ends up in AppUtils's static fields and what
 * the server recorded. The fare tests call CabStart's pricing methods directly after fareScreen
 * installs two known tariffs, so their expected figures can be traced by hand below.
 */
package com.melrevio.denatex;

import static com.melrevio.denatex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.speech.RecognizerIntent;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServer;

/** Jobs 7-11: pickup, destinations, address search, the fare and the car request. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
    /**
     * The pickup point of the flow tests; 0.02 degrees north of it, at 35.72, lies the
     * destination, about 2.2 km away.
     */
    static final double LAT = 35.70, LNG = 51.40;
    /**
     * Prefix and suffix of the fare line on dollerT; fare() builds full lines from them.
     */
    static final String FARE = "کرايه: ", TOMAN = " تومان";
    static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        // startServer also resets AppUtils, so static trip state does not carry over between
        // tests.
        server = startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stop(server);
    }

    /**
     * The device's geocoder: answers a place name with the addresses a test puts in found. Robolectric's own
     * ShadowGeocoder leaves the bounded name search unanswered and keeps results per Geocoder instance.
     */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        /**
         * Static, so it is shared by every Geocoder instance and the app's own instance sees what
         * the test set; a test sets it before the screen searches.
         */
        static List<Address> found;
        /**
         * The last name the app searched for, which the voice-search test checks.
         */
        static String asked;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double s, double w, double n, double e) {
            // Only the bounded overload is replaced; max and the bounds are ignored, and found is
            // returned as it is, null if it was never set.
            asked = name;
            return found;
        }
    }

    /** The user drags the map until the pin sits on the point. */
    private static void drag(GoogleMap map, double lat, double lng) {
        // Moves the camera at zoom 14 in one step; the screens take the camera target as the
        // chosen point.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 14));
    }

    private static LatLng target(GoogleMap map) {
        return map.getCameraPosition().target;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> t = new ArrayList<>();
        // Titles come in the order getMarkers returns them, and the tests compare them as ordered
        // lists.
        for (Marker m : map.getMarkers()) t.add(m.getTitle());
        return t;
    }

    /** Taps the row with the title in the popup menu on screen. */
    private static void pick(Activity a, String title) {
        // Popup menus are added to the window manager as separate views, not under the activity's
        // decor view, so byText cannot reach them.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        ListView list = null;
        // Searches the newest window first and stops at the first ListView whose row 0 is a
        // MenuItem; a popup must be open, or the index runs below zero.
        for (int i = views.size() - 1; list == null; i--) {
            list = (ListView) find(views.get(i), v -> v instanceof ListView && ((ListView) v).getItemAtPosition(0) instanceof MenuItem);
        }
        // Scans the rows until one title matches exactly, so the title has to be in the menu.
        int row = 0;
        while (!((MenuItem) list.getItemAtPosition(row)).getTitle().toString().equals(title)) row++;
        // The row is passed as both position and id; the item click listener needs no row view.
        list.performItemClick(null, row, row);
        idle();
    }

    private static Location loc(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private static void back(Activity a) {
        // Sends the key straight to onKeyDown, so the screen's own back handling runs without
        // going through window dispatch.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Picks the pickup at the centre on the map CabStart opens; returns the destination map it opens then. */
    private static Choose pickup(ActivityController<CabStart> cab) {
        Choose pickup = follow(cab.get(), Choose.class);
        drag(map(pickup, R.id.mapfr), LAT, LNG);
        // okB closes the pickup map.
        click(pickup, R.id.okB);
        // CabStart reacts when it resumes: pausing and resuming it makes it open the destination
        // map (pageType 2).
        cab.pause().resume();
        return follow(cab.get(), Choose.class);
    }

    /** Pickup at the centre, destination 2.2 km north; back on the trip screen. */
    private static CabStart toTrip(ActivityController<CabStart> cab) {
        Choose dest = pickup(cab);
        // 0.02 degrees of latitude north of the pickup, about 2224 m, the distance the fare test
        // expects.
        drag(map(dest, R.id.mapfr), 35.72, LNG);
        click(dest, R.id.okB);
        cab.pause().resume();
        return cab.get();
    }

    /** The fare line for an amount under the seeded economy tariff (night +10 % from 23 to 6). */
    private static String fare(double toman) {
        // The night rule applies when the hour is 23 or later, or before 6.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Example: by day 7136.3 gives 71.363 hundreds, rounded to 71, so the line reads the
        // prefix, 7100 and the suffix; at night 7136.3 × 1.1 = 7849.93 gives 7800. Math.round
        // returns a long, so no decimal point appears.
        return FARE + Math.round((h >= 23 || h < 6 ? toman * 1.1 : toman) / 100) * 100 + TOMAN;
    }

    @Test
    public void pickupShowsAddressAndNearbyDriversOfTheChosenType() {
        // The location fix simulated below reaches the app only with this permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<CabStart> cab = startLoggedIn();
        Choose choose = follow(cab.get(), Choose.class);
        GoogleMap map = map(choose, R.id.mapfr);
        // The camera latitude before any fix, kept to show later that answering No leaves the map
        // where it was.
        double start = target(map).latitude;
        // a fix after the map opened: the offer to move there, answered No, leaves the map
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(loc(LocationManager.GPS_PROVIDER, LAT, LNG));
        waitFor(() -> dialog() != null);
        press(NO);
        assertEquals(start, target(map).latitude, 1e-9);
        // Waits until addressT holds text containing " / ", the form the loaded address takes
        // here.
        waitFor(() -> text(choose, R.id.addressT).contains(" / "));
        String far = text(choose, R.id.addressT);
        // The button found by this label moves the camera to the last fix and shows the yourpos
        // toast.
        tap(choose, "موقعیت من");
        assertEquals(LNG, target(map).longitude, 1e-9);
        assertEquals(choose.getString(R.string.yourpos), ShadowToast.getTextOfLatestToast());

        // Waits for the driver poll and the new address together: priceT must start with 3,
        // matching the three markers checked next, and the address must differ from the one for
        // the starting point.
        waitFor(() -> text(choose, R.id.priceT).startsWith("3 ") && text(choose, R.id.addressT).contains(" / ")
                && !text(choose, R.id.addressT).equals(far));
        assertEquals(Arrays.asList("کد 1201", "کد 1202", "کد 1203"), titles(map));
        String address = text(choose, R.id.addressT);
        click(choose, R.id.carTypeL);
        // The menu's row titles are the names in AppUtils.addresses; choosing index 1 also renames
        // carTypeT.
        pick(choose, AppUtils.addresses[1]);
        assertEquals(AppUtils.addresses[1], text(choose, R.id.carTypeT));
        waitFor(() -> text(choose, R.id.priceT).startsWith("1 "));
        assertEquals(Arrays.asList("کد 1301"), titles(map));
        // Type 4 brings back no drivers: priceT shows noMac30 and the markers are removed.
        click(choose, R.id.Typ4I);
        waitFor(() -> text(choose, R.id.priceT).equals(choose.getString(R.string.noMac30)));
        assertTrue(map.getMarkers().isEmpty());

        // Confirming stores the chosen type, the fix as pickup and the address read before the
        // type changed.
        click(choose, R.id.okB);
        assertTrue(choose.isFinishing());
        assertEquals(4, AppUtils.carTypeId);
        assertEquals(LAT, AppUtils.fromLat, 1e-9);
        assertEquals(address, AppUtils.pickupAddress);
        cab.pause().resume();
        // The next screen is the destination map, pageType 2; the pickup map is pageType 1.
        assertEquals(2, follow(cab.get(), Choose.class).pageType);
    }

    @Test
    public void pickupMapNamesTheStoredTypeAndStopsItsTimersWhenClosed() {
        ActivityController<CabStart> cab = startLoggedIn();
        // Set before the screen is built, so the screen names addresses[1] from its first frame.
        AppUtils.carTypeId = AppUtils.ids[1];
        // Built straight from the intent rather than with follow, so this screen is not in
        // STARTED, and its timers end only through its own destroy, which the assertions check.
        ActivityController<Choose> screen = Robolectric.buildActivity(Choose.class, shadowOf(cab.get()).getNextStartedActivity()).setup();
        Choose choose = screen.get();
        assertEquals(AppUtils.addresses[1], text(choose, R.id.carTypeT));
        map(choose, R.id.mapfr);
        Timer poll = choose.pollTimer;
        assertNotNull(choose.mapTimer);
        // Takes the screen through pause, stop and destroy.
        screen.pause().stop().destroy();
        assertNull(choose.mapTimer);
        // Timer.schedule on a cancelled Timer throws IllegalStateException, which proves pollTimer
        // was cancelled and not only dropped.
        assertThrows(IllegalStateException.class, () -> poll.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void destinationsAreFramedAndShownOnTheTripScreen() {
        ActivityController<CabStart> cab = startLoggedIn();
        Choose dest = pickup(cab);
        GoogleMap map = map(dest, R.id.mapfr);
        // The destination map opens with a single marker.
        assertEquals(Arrays.asList("مبداء"), titles(map));
        // freeB leaves the destination open: the trip screen shows a dash for it and a fare line
        // with no amount.
        click(dest, R.id.freeB);
        assertTrue(dest.isFinishing());
        cab.pause().resume();
        CabStart c = cab.get();
        assertEquals("مقصد: -", text(c, R.id.toT));
        assertEquals(FARE + "در اختيار", text(c, R.id.dollerT));
        // assertSame: the trip screen's map image is the very Bitmap object held in
        // AppUtils.mapIcon.
        assertSame(AppUtils.mapIcon, ((BitmapDrawable) ((ImageView) c.findViewById(R.id.mapI)).getDrawable()).getBitmap());

        click(c, R.id.dest2B);
        Choose second = follow(c, Choose.class);
        GoogleMap map2 = map(second, R.id.mapfr);
        // pageType 3 is the second-destination map, and it opens centred on the pickup.
        assertEquals(3, second.pageType);
        assertEquals(LAT, target(map2).latitude, 1e-9);
        drag(map2, 35.72, 51.43);
        click(second, R.id.okB);
        // framed: the boxes of 0.02 degrees around the pickup and the second destination
        assertEquals(35.71, target(map2).latitude, 1e-9);
        // Worked numbers: the latitude boxes 35.69–35.71 and 35.71–35.73 join to 35.69–35.73,
        // centre 35.71; the longitude boxes 51.39–51.41 and 51.42–51.44 join to 51.39–51.44,
        // centre 51.415.
        assertEquals(51.415, target(map2).longitude, 1e-9);
        assertTrue(second.isFinishing());
        cab.pause().resume();
        assertEquals("مقصد دوم : انتخاب شده", text(c, R.id.dest2B));

        // A second tap on the chosen second destination asks to remove it; Yes sets to2Lat back to
        // 0 and restores the label.
        click(c, R.id.dest2B);
        press(YES);
        assertEquals("مقصد دوم : تعيين نشده", text(c, R.id.dest2B));
        assertEquals(0, AppUtils.to2Lat, 0);
    }

    @Test
    @Config(shadows = FakeGeocoder.class)
    public void addressFoundByVoiceSearchOrSavedPlaceMovesTheMap() {
        // One saved place at index 0, written before the screen opens; lat0 and lng0 are stored as
        // strings.
        settings().edit().putInt("placesC", 1).putString("ad0", "خانه").putString("lat0", "35.74").putString("lng0", "51.38").commit();
        // Two results for the spoken name; the app lists both, and row 1 is picked below.
        FakeGeocoder.found = Arrays.asList(address("میدان آزادی", 35.6997, 51.338), address("برج آزادی", 35.6996, 51.3375));
        Choose choose = follow(startLoggedIn().get(), Choose.class);
        GoogleMap map = map(choose, R.id.mapfr);

        tap(choose, "صوتی");
        IntentForResult voice = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        ArrayList<String> said = new ArrayList<>(Arrays.asList("آزادی"));
        // Hands back the recognizer's result list, whose first entry is the spoken text.
        shadowOf(choose).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        ListView list = choose.findViewById(R.id.list);
        // The list's adapter is set only after the geocoder answers, so the test waits with the
        // looper running.
        waitFor(() -> list.getAdapter() != null);
        assertEquals("آزادی", FakeGeocoder.asked);
        assertEquals("آزادی", text(choose, R.id.searchTitleT));
        // A row's text joins the address line and the feature name with a space.
        assertEquals("تهران برج آزادی", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        // Picking a row moves the camera to that row's own point, 51.3375, not to row 0's.
        assertEquals(51.3375, target(map).longitude, 1e-9);
        assertEquals("برج آزادی", text(choose, R.id.addressT));
        assertFalse(visible(choose, R.id.searchPan));

        tap(choose, "جستجو");
        IntentForResult search = shadowOf(choose).getNextStartedActivityForResult();
        // Request code 2 belongs to the search screen and 3 to saved places; each result is handed
        // back with receiveResult.
        assertEquals(2, search.requestCode);
        shadowOf(choose).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("lat", 35.76).putExtra("lng", 51.41));
        assertEquals(35.76, target(map).latitude, 1e-9);

        tap(choose, "مکان ها");
        IntentForResult saved = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(3, saved.requestCode);
        // Places is built from the intent Choose sent, and its result code and intent go back to
        // Choose by hand, as Android would deliver them.
        Places places = Robolectric.buildActivity(Places.class, saved.intent).setup().get();
        places.listView.performItemClick(null, 0, 0);
        assertTrue(places.isFinishing());
        shadowOf(choose).receiveResult(saved.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertEquals("خانه", text(choose, R.id.addressT));
        // 35.74 was parsed from the string stored as lat0.
        assertEquals(35.74, target(map).latitude, 1e-9);
    }

    private static Address address(String name, double lat, double lng) {
        Address a = new Address(new Locale("fa"));
        a.setAddressLine(0, "تهران");
        a.setFeatureName(name);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    @Test
    public void fareFollowsTheRouteRoundTripAndStop() throws Exception {
        ActivityController<CabStart> cab = startLoggedIn();
        CabStart c = toTrip(cab);
        // directions stand-in: 2224 m, 267 s; economy: 5000 + 1.224 km x 1200 + 150 a minute
        waitFor(() -> c.timer == null);
        // Worked numbers: 1.224 km × 1200 = 1468.8, and 267 s = 4.45 min × 150 = 667.5; adding
        // 5000 gives 7136.3, shown as 7100 by day.
        assertEquals(fare(7136.3), text(c, R.id.dollerT));
        click(c, R.id.willBackB);
        assertEquals("رفت و برگشت", text(c, R.id.willBackB));
        waitFor(() -> c.timer == null);
        // A round trip multiplies by 1.4: 9990.82, which rounds to 10000 by day.
        assertEquals(fare(7136.3 * 1.4), text(c, R.id.dollerT));
        click(c, R.id.minB);
        pick(c, "۱۰ دقیقه");
        assertEquals("۱۰ دقیقه توقف", text(c, R.id.minB));
        waitFor(() -> c.timer == null);
        // The stop chosen from the menu adds 2000: 11990.82, shown as 12000 by day.
        assertEquals(fare(7136.3 * 1.4 + 2000), text(c, R.id.dollerT));
        // two pricings at once leave one placeholder timer; a tick posted before the fare stays off
        click(c, R.id.willBackB);
        // Two taps turn the round trip off and on again, so the fare should end where it was.
        click(c, R.id.willBackB);
        waitFor(() -> c.timer == null);
        // Gives any late tick half a second, then runs a looper pass; the fare line must stay the
        // same.
        Thread.sleep(500);
        idle();
        assertEquals(fare(7136.3 * 1.4 + 2000), text(c, R.id.dollerT));
        // A placeholder timer started and stopped by hand: ticks it posted before stopTimer must
        // not overwrite the fare.
        c.startTimer();
        Thread.sleep(100);
        c.stopTimer();
        idle();
        assertEquals(fare(7136.3 * 1.4 + 2000), text(c, R.id.dollerT));
        // a second destination added, then removed: the fare is the one-destination fare again
        click(c, R.id.dest2B);
        Choose second = follow(c, Choose.class);
        // 35.74 puts a second destination 2.2 km past the first, so the fare must change.
        drag(map(second, R.id.mapfr), 35.74, LNG);
        click(second, R.id.okB);
        cab.pause().resume();
        waitFor(() -> c.timer == null);
        assertNotEquals(fare(7136.3 * 1.4 + 2000), text(c, R.id.dollerT));
        click(c, R.id.dest2B);
        // The waits around Yes let any pricing that the tap and the removal start finish before
        // the fare is compared.
        waitFor(() -> c.timer == null);
        press(YES);
        waitFor(() -> c.timer == null);
        assertEquals(fare(7136.3 * 1.4 + 2000), text(c, R.id.dollerT));

        // The labelled button asks first; Yes then clears the destination, the stop and the round
        // trip, keeps the pickup and reopens the destination map.
        tap(c, "بازگشت");
        press(YES);
        assertEquals(0, AppUtils.toLat, 0);
        assertEquals(-1, AppUtils.stopIndex);
        assertFalse(AppUtils.willBack);
        assertEquals(LAT, AppUtils.fromLat, 1e-9);
        assertEquals(2, follow(c, Choose.class).pageType);
    }

    @Test
    public void requestedCarGoesToTheFirstDriverWhoAccepts() {
        ActivityController<CabStart> cab = startLoggedIn();
        CabStart c = toTrip(cab);
        waitFor(() -> c.timer == null);
        // moreT opens the panel that holds the address, off-code and weight fields.
        click(c, R.id.moreT);
        ((EditText) c.findViewById(R.id.adrE)).setText("پلاک ۱۲");
        ((EditText) c.findViewById(R.id.offE)).setText("1001");
        ((EditText) c.findViewById(R.id.weightE)).setText("5");
        // okB asks for confirmation, and Yes starts the car search for a result with request code
        // 2.
        click(c, R.id.okB);
        press(YES);
        IntentForResult request = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        SearchCar search = Robolectric.buildActivity(SearchCar.class, request.intent).setup().get();
        ImageView photo = search.findViewById(R.id.driver2I);
        // Done once the search has finished and driver 2's photo has been decoded into a
        // BitmapDrawable.
        waitFor(() -> search.isFinishing() && photo.getDrawable() instanceof BitmapDrawable);
        assertEquals("وضعيت: عدم پاسخ", text(search, R.id.driver1StatusT));
        assertTrue(text(search, R.id.driver2NameT).endsWith(" 1202"));
        assertTrue(text(search, R.id.driver3NameT).endsWith(" 1203"));
        assertFalse(visible(search, R.id.driver4L));
        // The decoded driver photo is 64 px wide.
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // The weight typed in the panel goes into the search parameters.
        assertTrue(search.searchParams.contains("&weight=5&"));
        // The single service on the server went to driver 102 with status 1, and carries the fare,
        // off code and address that were entered.
        StandInServer.Service s = server.services.values().iterator().next();
        assertEquals(102, s.driver.id);
        assertEquals(1, s.status);
        assertEquals(AppUtils.tripCost, s.price, 0);
        assertEquals(1001, s.offcode);
        assertEquals("پلاک ۱۲", s.fromAddress);

        // The search's result code reaches CabStart between pause and resume, and with it CabStart
        // starts ServiceActivity.
        cab.pause();
        shadowOf(c).receiveResult(request.intent, shadowOf(search).getResultCode(), null);
        cab.resume();
        assertEquals(ServiceActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backingOutOfThePickupMapWarnsBeforeTheAppCloses() {
        ActivityController<CabStart> cab = startLoggedIn();
        Choose choose = follow(cab.get(), Choose.class);
        back(choose);
        // Back closes the pickup map at once; no dialog is shown.
        assertTrue(choose.isFinishing());
        // When resumed, CabStart shows its toast and reopens the pickup map, pageType 1.
        cab.pause().resume();
        assertEquals("برای خروج دوباره برگشت را بزنيد", ShadowToast.getTextOfLatestToast());
        assertEquals(1, follow(cab.get(), Choose.class).pageType);
    }

    @Test
    public void backKeyClosesAnOpenPanelBeforeAskingToReset() {
        // Built alone, without login, because only panels and dialogs are checked.
        CabStart c = Robolectric.buildActivity(CabStart.class).setup().get();
        click(c, R.id.moreT);
        assertTrue(visible(c, R.id.filtterL));
        click(c, R.id.moreMotorT);
        // Opening the motor panel hides the other panel.
        assertFalse(visible(c, R.id.filtterL));
        assertTrue(visible(c, R.id.filtterMotorL));
        // The first back only closes the open panel and shows no dialog; the second one shows the
        // dialog.
        back(c);
        assertFalse(visible(c, R.id.filtterMotorL));
        assertNull(dialog());
        back(c);
        assertNotNull(dialog());
    }

    /** A trip screen with two tariffs set by the test: type 1 plain, type 2 with every rule in play. */
    private static CabStart fareScreen() {
        // The tariff arrays are replaced with new ones after setup, so when tests change elements
        // the baseline arrays that resetApp restores stay untouched. Index 0 of each array belongs
        // to id 1, index 1 to id 2.
        CabStart c = Robolectric.buildActivity(CabStart.class).setup().get();
        AppUtils.ids = new int[]{1, 2};
        AppUtils.startPrices = new double[]{3000, 10000};   // start price
        AppUtils.minKms = new double[]{0, 2};            // km included
        AppUtils.kmPrices = new double[]{100, 1000};       // a km
        AppUtils.extraKms = new double[]{99, 10};         // from this km on, extraKmPrices[] a km
        AppUtils.extraKmPrices = new double[]{100, 500};
        AppUtils.minPrices = new double[]{0, 120};            // a minute
        AppUtils.roundTripPercents = new double[]{0, 50};          // round trip %
        AppUtils.nightPercents = new double[]{0, 0};               // night %, from nightStartHours to nightEndHours o'clock
        AppUtils.nightStartHours = new int[]{0, 0};
        AppUtils.nightEndHours = new int[]{0, 0};
        AppUtils.stopPrices = new double[]{2000, 3500};     // stops
        // Type 2, the tariff with every rule set, is chosen unless a test changes it.
        AppUtils.carTypeId = 2;
        return c;
    }

    private static long priced(CabStart c, double amount) {
        // Every call here passes 1 as the second argument; AppUtils.tripCost then holds the
        // rounded amount.
        c.showPrice(amount, 1);
        return Math.round(AppUtils.tripCost);
    }

    @Test
    public void calculatePriceAppliesMinimumKmExtraRateAndMinutes() {
        CabStart c = fareScreen();
        // Type 2, 1.5 km and 600 s: under the 2 km included, so only 10000 + 10 min × 120 = 11200.
        c.calculatePrice(1.5, 600);
        assertEquals(FARE + "11200 ", text(c, R.id.dollerT));
        // 5 km: 10000 + (5 − 2) × 1000 = 13000.
        c.calculatePrice(5, 0);
        assertEquals(FARE + "13000 ", text(c, R.id.dollerT));
        // 10 km reaches extraKms (10), and then every km past the 2 included costs 500: 10000 + 8
        // × 500 = 14000.
        c.calculatePrice(10, 0);
        assertEquals(FARE + "14000 ", text(c, R.id.dollerT));
        // Id 5 is not in ids, and 3500 matches the first tariff: 3000 + 5 × 100.
        AppUtils.carTypeId = 5;
        c.calculatePrice(5, 0);
        assertEquals(FARE + "3500 ", text(c, R.id.dollerT));
    }

    @Test
    public void showPriceAddsRoundTripThenStopAndRounds() {
        CabStart c = fareScreen();
        AppUtils.willBack = true;
        AppUtils.stopIndex = 1;
        // The round trip comes before the stop: 10000 + 50 % = 15000, plus the 3500 stop gives
        // 18500; the other order would give (10000 + 3500) × 1.5 = 20250.
        c.showPrice(10000, -1);
        assertEquals(FARE + "18500 ", text(c, R.id.dollerT));
        AppUtils.willBack = false;
        AppUtils.stopIndex = -1;
        // Default rounding to 100: 27340 gives 27300.
        assertEquals(27300, priced(c, 27340));
        AppUtils.isRial = true;
        // isRial rounds to 1000: 27340 gives 27000.
        assertEquals(27000, priced(c, 27340));
        AppUtils.isRial = false;
        AppUtils.roundTo500 = true;
        // roundTo500 rounds to the nearest 500: 27300 gives 27500, 27200 gives 27000, 27840 gives
        // 28000.
        assertEquals(27500, priced(c, 27300));
        assertEquals(27000, priced(c, 27200));
        assertEquals(28000, priced(c, 27840));
        AppUtils.roundTo500 = false;
        AppUtils.offPercent = 10;
        // With offPercent 10, tripCost stays 27500, while the first figure shown is 27500 × 1.1 =
        // 30250, rounded to 30300, followed by the discount line.
        assertEquals(27500, priced(c, 27500));
        assertEquals(FARE + "30300 \n10 درصد تخفيف: 27500 ", text(c, R.id.dollerT));
    }

    @Test
    public void nightSurchargeRunsFromStartHourPastMidnightToEndHour() {
        CabStart c = fareScreen();
        // The night window is set relative to the hour read here.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        AppUtils.nightPercents[1] = 20;
        AppUtils.nightStartHours[1] = h;
        AppUtils.nightEndHours[1] = h;
        // Start and end both at h: h counts as night, so 10049 × 1.2 = 12058.8 gives 12100.
        assertEquals(12100, priced(c, 10049));
        AppUtils.nightStartHours[1] = h + 1;
        // Start at h + 1 and end at h: h falls outside, so plain 10049 gives 10000.
        assertEquals(10000, priced(c, 10049));
        AppUtils.nightStartHours[1] = 24;
        AppUtils.nightEndHours[1] = h + 1;
        // Start 24 and end h + 1: the window runs from midnight to h + 1 and again covers h.
        assertEquals(12100, priced(c, 10049));
    }

    private static void zone(int zone, double lat, double lng) {
        Location l = loc("gps", lat, lng);
        // The zone id travels in the Location's speed; the zones collect in
        // AppUtils.locationTrail, which findNearestPointId searches.
        l.setSpeed(zone);
        AppUtils.locationTrail.add(l);
    }

    @Test
    public void pointsTableLooksUpSegmentsAndNearestZone() {
        CabStart c = fareScreen();
        // One price string per car type, by index: type 1 reads the first, type 2 the second, and
        // type 3 has none.
        AppUtils.pointPrices.addAll(Arrays.asList("[1-2]9000[2-3]4500", "[1-2]12000"));
        AppUtils.carTypeId = 1;
        assertEquals(9000, c.findSegmentPrice(1, 2), 0);
        // Pairs match in either order: 3-2 finds [2-3].
        assertEquals(4500, c.findSegmentPrice(3, 2), 0);
        // A pair that is not in the string prices 0.
        assertEquals(0, c.findSegmentPrice(1, 3), 0);
        AppUtils.carTypeId = 2;
        assertEquals(12000, c.findSegmentPrice(2, 1), 0);
        AppUtils.carTypeId = 3;
        assertEquals(0, c.findSegmentPrice(1, 2), 0);

        zone(5, 35.74, 51.40);
        zone(1, 35.70, 51.40);
        zone(3, 35.70, 51.40);
        // 35.705 is equally close to the two zones at 35.70; the one added earlier, 1, wins the
        // tie over 3.
        assertEquals(1, c.findNearestPointId(35.705, 51.40));
        // 35.76 is 0.02° from zone 5, its nearest zone.
        assertEquals(5, c.findNearestPointId(35.76, 51.40));
        // 35.82 is 0.08°, about 8.9 km, from the nearest zone and gets 0, meaning no zone.
        assertEquals(0, c.findNearestPointId(35.82, 51.40));
    }

    @Test
    public void refreshPriceUsesPointsTableElseStraightLineElseRoute() {
        CabStart c = fareScreen();
        AppUtils.carTypeId = 1;
        AppUtils.isSearching = true;
        // The pickup lies beside zone 1, the destination beside zone 2 and the second destination
        // below beside zone 3.
        zone(1, 35.70, 51.40);
        zone(2, 35.78, 51.42);
        zone(3, 35.71, 51.50);
        AppUtils.pointPrices.add("[1-2]9000[2-3]4000");
        AppUtils.fromLat = 35.701;
        AppUtils.fromLng = 51.401;
        AppUtils.toLat = 35.779;
        AppUtils.toLng = 51.419;
        c.refreshPrice();
        // Both ends fall in zones with a [1-2] entry, so the table gives 9000 directly.
        assertEquals(FARE + "9000 ", text(c, R.id.dollerT));
        AppUtils.to2Lat = 35.711;
        AppUtils.to2Lng = 51.499;
        c.refreshPrice();
        // The second leg, 2-3, adds 4000: 13000.
        assertEquals(FARE + "13000 ", text(c, R.id.dollerT));

        AppUtils.to2Lat = 35.90;
        // With the second destination outside every zone the table cannot price the trip; with
        // directCalc the straight-line distance is priced instead.
        AppUtils.directCalc = true;
        AppUtils.minPrices[0] = 1250;
        c.refreshPrice();
        float[] d1 = new float[1], d2 = new float[1];
        Location.distanceBetween(35.701, 51.401, 35.779, 51.419, d1);
        Location.distanceBetween(35.779, 51.419, 35.90, 51.499, d2);
        double km = (d1[0] + d2[0]) / 1000.0;
        // Type 1: a 3000 start, 100 a km, and time taken as km × 48 / 60 minutes at 1250 a minute,
        // rounded to 100.
        assertEquals(FARE + Math.round((3000 + km * 100 + km * 48 * 1250 / 60) / 100) * 100 + " ", text(c, R.id.dollerT));

        AppUtils.directCalc = false;
        // A proxy port of 1 makes the route request fail to connect, so neither the table nor a
        // route gives a fare.
        System.setProperty("http.proxyPort", "1");
        c.refreshPrice();
        waitFor(() -> c.timer == null);
        // Restored before the asserts, so later requests in this test reach the server again.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        assertEquals(FARE + "غيرقابل محاسبه", text(c, R.id.dollerT));

        // the route request outlasts the placeholder ticks; a tap asks for it again
        c.startTimer();
        // With tickCount set to 50, the placeholder timer ends without waiting for a route, and
        // the line shows the text checked below.
        c.tickCount = 50;
        waitFor(() -> c.timer == null);
        assertEquals(FARE + "\u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 - \u0644\u0645\u0633 \u06a9\u0646\u064a\u062f", text(c, R.id.dollerT));
        // Tapping the fare line starts pricing again with a new placeholder timer.
        click(c, R.id.dollerT);
        assertNotNull(c.timer);
        waitFor(() -> c.timer == null);
    }

    /** Opens the car search for the trip the test set, with the car type. */
    private static SearchCar search(int type) {
        AppUtils.carTypeId = type;
        // Built without an intent; the trip comes from the AppUtils fields that trip() set.
        SearchCar sc = Robolectric.buildActivity(SearchCar.class).setup().get();
        // Returns once a dialog shows or the search has finished.
        waitFor(() -> dialog() != null || sc.isFinishing());
        return sc;
    }

    private static void trip() {
        startLoggedIn();
        AppUtils.fromLat = LAT;
        AppUtils.fromLng = LNG;
        AppUtils.toLat = 35.72;
        AppUtils.toLng = LNG;
        AppUtils.pickupAddress = "";
        // The fare text, with an empty pickup address, that the search sends with its request.
        AppUtils.priceText = "7100.0";
    }

    @Test
    public void searchHandlesEveryServerRefusalAndAnOpenRide() throws Exception {
        trip();
        // Type 6: after the refusal, No starts the dial intent checked below and the search
        // closes.
        SearchCar sc = search(6);
        assertTrue(dialogMessage().contains("وجود ندارد"));
        press(NO);
        assertEquals("tel:02188776655", shadowOf(sc).getNextStartedActivity().getDataString());
        assertTrue(sc.isFinishing());
        // Type 4: another refusal; Yes closes the search.
        sc = search(4);
        assertTrue(dialogMessage().contains("هيچ خودرويي پاسخگو نيست"));
        press(YES);
        assertTrue(sc.isFinishing());
        // Three cancels on the account make the server refuse with the dialog checked next.
        server.accounts.get(MOBILE).cancels = 3;
        search(1);
        assertTrue(dialogMessage().contains("بلاک"));
        press(YES);
        server.accounts.get(MOBILE).cancels = 0;
        // A wrong password yields the full server-error text.
        AppUtils.password = "000000";
        sc = search(1);
        assertEquals(sc.getString(R.string.serverErrFull), dialogMessage());
        press(YES);
        AppUtils.password = PASSWORD;
        // None of the refused searches left a service on the server.
        assertTrue(server.services.isEmpty());

        // An open ride is made through the API and given to driver 102 beforehand; the search then
        // takes it over.
        int open = new JSONObject(AppUtils.postRequest("svr2", "t=1&fromlat=35.7&fromlng=51.4&id=1001", 0)).getInt("id");
        AppUtils.postRequest("svrchoose", "svrid=" + open + "&driver=102&id=1001", 0);
        sc = search(1);
        // The search returns RESULT_OK and fills AppUtils with the ride's id and its driver's
        // name.
        assertEquals(Activity.RESULT_OK, shadowOf(sc).getResultCode());
        assertTrue(AppUtils.tripActive);
        assertEquals(open, AppUtils.rideId);
        assertEquals(server.drivers.get(102).name, AppUtils.driverName);
    }

    @Test
    public void searchLeftWithoutADriverIsCancelledOnTheServer() throws Exception {
        trip();
        // Type 3: after the refusal dialog, Yes closes the search, and the service it made must
        // reach status 4.
        SearchCar none = search(3);
        assertTrue(dialogMessage().contains("برای سرويس دهی پاسخگو نيست"));
        press(YES);
        assertTrue(none.isFinishing());
        StandInServer.Service first = server.services.values().iterator().next();
        // Status 4 is the state this test expects once a search is left without a driver.
        waitFor(() -> first.status == 4);

        // the stand-in answers one request at a time: held once the search is open, the answer of the first
        // driver (102, who would take the job) waits while the passenger leaves
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        new Thread(() -> {
            while (server.services.size() < 2) Thread.yield();
            // Synchronising on the server object blocks its request handling, so driver 102's
            // answer cannot arrive while the passenger cancels.
            synchronized (server) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }).start();
        AppUtils.carTypeId = 1;
        AppUtils.fromLat = 35.695;
        AppUtils.fromLng = 51.406;
        SearchCar asking = Robolectric.buildActivity(SearchCar.class).setup().get();
        // Makes sure the server is blocked before the screen is used.
        held.await();
        // The first driver's time line reaching 39 shows that the screen keeps running while the
        // answer is held.
        waitFor(() -> text(asking, R.id.driver1TimeT).equals("39"));
        tap(asking, "انصراف");
        press(NO);   // the search goes on
        assertFalse(asking.isFinishing());
        tap(asking, "انصراف");
        // The second try, answered Yes, closes the screen while the answer is still held.
        press(YES);
        assertTrue(asking.isFinishing());
        // Releasing lets the held request finish after the passenger has left; the service must
        // still end at status 4.
        release.countDown();
        // serverId is the service id as text.
        StandInServer.Service s = server.services.get(Integer.valueOf(asking.serverId));
        waitFor(() -> s.status == 4);
    }
}
