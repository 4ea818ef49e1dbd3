/*
 * Drives the McBeaconMyDeck Cordova plugin in Robolectric through a real CordovaActivity, whose
 * web view records every plugin result as "callbackId STATUS message". Before each test the mall
 * data for app mc is written into a temporary folder, and MydeckServer is started on the port of
 * the app's mydeck_base_url string resource; after each test the server is stopped. Tests register
 * callbacks with exec, call cdv_init, then put beacons in and out of range through Radio and check
 * the recorded results and notification 1. Results that depend on mydeck come from other threads,
 * so awaitResult polls for them while idling the main looper.
 */
package com.obdanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Radio;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mydeck.MydeckServer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class McBeaconMyDeckTest {

    /** What a Cordova app's generated MainActivity does; its web view keeps the plugin results that reach it. */
    public static class MainActivity extends CordovaActivity {
        /**
         * Synchronized because results can be sent from the plugin's threads while the test thread
         * reads the list.
         */
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // In CordovaActivity, loadUrl first builds appView, and with it the plugin manager
            // that exec uses; without this call appView stays null.
            loadUrl(launchUrl);
        }

        @Override
        protected CordovaWebView makeWebView() {
            return new CordovaWebViewImpl(makeWebViewEngine()) {
                @Override
                public void sendPluginResult(PluginResult result, String callbackId) {
                    // Status is stored as the enum's ordinal, so 1 prints as OK; getMessage gives
                    // the message as JSON, so a string comes quoted, as in init OK "true", and a
                    // boolean comes bare, as in security OK false.
                    results.add(callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                    // Still hands the result on to the web view, as an unwrapped view would.
                    super.sendPluginResult(result, callbackId);
                }
            };
        }

        /** As the page's cordova.exec(success, error, "McBeaconMyDeck", action, args) reaches the plugin. */
        void exec(String action, String callbackId, String args) {
            // appView exists only after onCreate has run loadUrl; the results of this call come
            // back under callbackId.
            appView.getPluginManager().exec("McBeaconMyDeck", action, callbackId, args);
        }
    }

    /** cdv_init's arguments for mall m1 of app mc: mallId, userId, mydeckLanguage, appName. */
    private static final String INIT_M1 = "[\"m1\", \"u1\", \"de\", \"mc\"]";
    private static final UUID DEMO_ZONE = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");

    /**
     * A fresh folder for each test, removed after it, so mydeck's data never carries over between
     * tests.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private MainActivity activity;
    private MydeckServer mydeck;
    private int port;

    @Before
    public void setUp() throws Exception {
        // setup() runs onCreate, so the web view and plugin manager are ready before any test body
        // starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // mall m1 of app mc, keyed minor-major: a message beacon (loyalty and promo), a security beacon,
        // a promo beacon without a message, a promo message beacon and a location beacon
        Files.write(new File(data.newFolder("mc"), "m1.json").toPath(), ("{\"beacons\": {"
                + "\"1-10\": {\"id\": 101, \"typeId\": 1, \"message\": {\"loyalty\": \"10 points\", \"promo\": \"5% off\"}},"
                + "\"2-10\": {\"id\": 102, \"typeId\": 2},"
                + "\"3-10\": {\"id\": 103, \"typeId\": 1},"
                + "\"4-10\": {\"id\": 104, \"typeId\": 1, \"message\": {\"promo\": \"5% off\"}},"
                + "\"5-10\": {\"id\": 105, \"typeId\": 3}}}").getBytes("UTF-8"));
        // getIdentifier gives 0 if the app has no such string, and getString then throws, failing
        // every test in setUp.
        String url = activity.getString(activity.getResources().getIdentifier("mydeck_base_url", "string", activity.getPackageName()));
        // The URL needs an explicit port: without one getPort gives -1 and the server below can't
        // bind.
        port = URI.create(url).getPort();
        // Serves mc/m1.json, just written, as the beacons of mall m1 of app mc.
        mydeck = new MydeckServer(port, data.getRoot());
    }

    @After
    public void tearDown() {
        // Frees the port, which the next test's server binds again.
        mydeck.stop();
    }

    private void init() throws InterruptedException {
        activity.exec("cdv_init", "init", INIT_M1);
        // If the result never comes, awaitResult gives up silently and the test's own asserts fail
        // instead.
        awaitResult("init OK \"true\"");
    }

    /** A beacon of the demo zone, major 10, measured power -60: rssi -50 is IMMEDIATE, -55 NEAR, -80 FAR, 0 UNKNOWN. */
    private static Beacon beacon(int minor, int rssi) {
        // Distance is 10^((-60 - rssi)/20) metres: -50 gives 0.32, -55 gives 0.56, -56 gives 0.63
        // and -80 gives 10.
        return new Beacon(DEMO_ZONE, 10, minor, -60, rssi);
    }

    private void inRange(Beacon... beacons) {
        // Replaces the whole set, so a call with no arguments takes every beacon out of range.
        // Radio calls only managers made with this very Context object, and calls them
        // synchronously, so results sent on this thread are recorded once it returns.
        Radio.setInRange(activity.getApplication(), beacons);
    }

    private List<String> results(String callbackId) {
        List<String> results = new ArrayList<String>();
        for (String result : activity.results) {
            // The trailing space keeps a callbackId from matching another one that merely starts
            // with it.
            if (result.startsWith(callbackId + " ")) {
                results.add(result);
            }
        }
        return results;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notification() {
        // Gives null when no notification with id 1 is showing, so tests call cancelAll before
        // checking that none was shown.
        Notification notification = shadowOf(notificationManager()).getNotification(1);
        // Title and text joined, as in "Mall Connect: 10 points".
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Runs the main looper for the plugin's mydeck threads, up to five seconds or until the result has come. */
    private void awaitResult(String result) throws InterruptedException {
        // At most 100 rounds of 50 ms, five seconds in all, and then it returns without failing;
        // each round idles the main looper so that tasks posted there run.
        for (int i = 0; i < 100 && !activity.results.contains(result); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void initWithAMissingArgumentErrsAndAnUnknownActionIsRefused() {
        // The empty userId alone makes init err; both results are sent synchronously, so no
        // waiting is needed.
        activity.exec("cdv_init", "init", "[\"m1\", \"\", \"de\", \"mc\"]");
        activity.exec("cdv_stop", "stop", "[]");
        assertEquals(Arrays.asList("init ERROR \"Missing arguments, please use: cordova.plugins.mc_beacon_mydeck.init("
                + "mallId, userId, mydeckLanguage, appName, success, error)\"", "stop INVALID_ACTION \"Invalid action\""),
                activity.results);
    }

    @Test
    public void initLoadsTheMallsBeaconsAndMonitorsThoseThatNeedOne() throws Exception {
        activity.exec("cdv_onSecurityBeacon", "security", "[]");
        init();
        assertEquals(Arrays.asList("init OK \"true\""), activity.results);
        // Minor 3 is the promo beacon without a message: getting no result shows that none of its
        // regions is ranged.
        inRange(beacon(3, -55));
        assertEquals(0, results("security").size());
        // each monitored region, once entered, is ranged: one pass each, of unknown proximity so false alone
        inRange(beacon(1, 0));
        inRange(beacon(2, 0));
        inRange(beacon(5, 0));
        assertEquals(Arrays.asList("security OK false", "security OK false", "security OK false"), results("security"));
    }

    @Test
    public void initWithMydeckSlowThenDownHoldsNoOtherCallAndStillReportsTrue() throws Exception {
        mydeck.stop();
        // takes the connection and answers nothing until it is closed, a second later at most
        final ServerSocket slowMydeck = new ServerSocket(port);
        // Closes the socket after a second, in case the test stops before its own close below.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                slowMydeck.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        activity.exec("cdv_init", "init", INIT_M1);
        activity.exec("cdv_onSecurityBeacon", "security", "[]");
        // Both execs have returned while mydeck hangs, and neither has answered yet.
        assertEquals(Collections.emptyList(), activity.results);
        // The hanging request now fails, yet init is still expected to report true.
        slowMydeck.close();
        awaitResult("init OK \"true\"");
        inRange(beacon(2, -55));
        // A near security beacon gives no security result after this failed load.
        assertEquals(Arrays.asList("init OK \"true\""), activity.results);
    }

    @Test
    public void welcomeIsShownOnEnteringARegionOnceADay() throws Exception {
        activity.exec("cdv_regionWelcome", "welcome", "[\"Welcome to the mall\"]");
        init();
        // A far beacon is enough: entering the region shows the welcome whatever the proximity.
        inRange(beacon(2, -80));
        assertEquals(Arrays.asList("welcome OK \"Welcome to the mall\""), results("welcome"));
        assertEquals("Mall Connect: Welcome to the mall", notification());
        // Cleared so that the null check below means no new notification was shown.
        notificationManager().cancelAll();
        // Takes every beacon out of range to leave the region before entering it again.
        inRange();
        inRange(beacon(2, -80));
        assertEquals(1, results("welcome").size());
        assertNull(notification());
    }

    @Test
    public void securityIsTrueOnlyForANearOrImmediateSecurityBeacon() throws Exception {
        activity.exec("cdv_onSecurityBeacon", "security", "[]");
        init();
        // Regions 2 and 5 are entered and ranged at once, giving false, true for security beacon 2
        // and false, false for location beacon 5. The next line leaves region 5, so later passes
        // are region 2's alone: -50 gives false, true, -80 gives false, false, and rssi 0 gives a
        // lone false, nine results in all.
        inRange(beacon(2, -55), beacon(5, -55));
        inRange(beacon(2, -50));
        inRange(beacon(2, -80));
        inRange(beacon(2, 0));
        // each pass sends false, then, for a registered beacon of known proximity, whether it is a near security beacon
        assertEquals(Arrays.asList("security OK false", "security OK true", "security OK false", "security OK false",
                "security OK false", "security OK true", "security OK false", "security OK false", "security OK false"),
                results("security"));
    }

    @Test
    public void messageBeaconShowsItsMessageOnceWhenMydeckSaysSo() throws Exception {
        activity.exec("cdv_onMessageBeacon", "message", "[]");
        init();
        inRange(beacon(1, -55));
        // The message is expected once mydeck's checkBeacons answers true for user u1's first pass
        // at this beacon.
        awaitResult("message OK \"10 points\"");
        assertEquals("Mall Connect: 10 points", notification());
        notificationManager().cancelAll();
        // the same user's next pass: mydeck says false
        inRange(beacon(1, -56));
        // Gives the second check time to be answered before the next pass, so any result it caused
        // is in the list checked below.
        Thread.sleep(300);
        inRange(beacon(4, -55));
        awaitResult("message OK \"5% off\"");
        assertEquals(Arrays.asList("message OK \"10 points\"", "message OK \"5% off\""), results("message"));
        assertEquals("Mall Connect: 5% off", notification());
    }

    @Test
    public void leavingARegionStopsItsRanging() throws Exception {
        activity.exec("cdv_onSecurityBeacon", "security", "[]");
        init();
        inRange(beacon(2, -55));
        // Region 2 is left here, and beacon 3 has no watched region, so the later IMMEDIATE
        // reading of beacon 3 sends nothing and region 2 is not ranged again.
        inRange(beacon(3, -55));
        inRange(beacon(3, -50));
        assertEquals(Arrays.asList("security OK false", "security OK true"), results("security"));
    }
}
