/*
 * Robolectric tests of MainActivity's sign-in and list sync against Portal. Portal serves on a
 * free local port and is reached as the HTTP proxy, so the app's own URLs are left unchanged.
 * Before each test a fresh Portal starts and a connected Wi-Fi network is reported; after each
 * test the Portal stops. Portal records every request in order, so the tests can check which pages
 * were asked for. Replies arrive through Volley and AsyncTask, so the tests poll with await()
 * instead of idling once.
 */
package com.devbrackets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;


import example.portal.Portal;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The portal jobs, run against the portal stand-in of stubs/portal. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The relative path needs the module directory as the working directory. ChannelsActivityTest
     * launches with this same list.
     */
    static final Path CHANNELS = Paths.get("stubs/portal/channels.json");
    Portal portal = new Portal(CHANNELS);
    App app = (App) RuntimeEnvironment.getApplication();
    SharedPreferences sp = app.getSharedPreferences("CHANNELS_APP", Context.MODE_PRIVATE);

    @Before
    public void startPortal() throws Exception {
        // URL connections read these properties, so requests to the portal's host name go to
        // Portal on 127.0.0.1.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.start()));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Idles the main looper, where Volley and AsyncTask deliver, until the value is there. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // Tries up to 1000 rounds of idling plus a 10 ms sleep before failing. Both null and
        // Boolean.FALSE mean "not yet", so a condition can be given as a boolean.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The button must be disabled straight after the tap, while the check is pending.
     */
    MainActivity login(String user, String pass) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.etUserName.setText(user);
        activity.etPass.setText(pass);
        activity.btnLogin.performClick();
        assertFalse(activity.btnLogin.isEnabled());
        return activity;
    }

    /**
     * The URL must carry the activity's MAC and android_id as query values. Starting
     * WebviewActivity with that intent must load exactly that URL.
     */
    void assertOpensPage(MainActivity activity, String page) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        String url = "http://portal.example/" + page + "?mac=" + activity.MAC + "&androidid=" + activity.android_id;
        assertEquals(url, intent.getStringExtra("URL"));
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void startShowsTheLoginForm() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        assertEquals(View.VISIBLE, activity.layoutLogin.getVisibility());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void loginOfUnsubscribedUserOffersSubscribePage() throws Exception {
        // "p&w 1" tests form encoding: the raw query must show & as %26 and the space as +. With
        // no subscription, Portal answers "0", the dialog appears, login is enabled again and no
        // USER_NAME is saved.
        MainActivity activity = login("ann", "p&w 1");
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Not Subscribed!", shadowOf(dialog).getTitle());
        assertTrue(activity.btnLogin.isEnabled());
        URI check = portal.requests.get(0);
        assertEquals("/check_login.php", check.getPath());
        assertEquals("username=ann&password=p%26w+1&mac=" + activity.MAC, check.getRawQuery());
        assertNotNull(activity.MAC);
        assertFalse(sp.contains("USER_NAME"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertOpensPage(activity, "subscribe.php");
    }

    @Test
    public void loginWithPortalDownSaysErrorAndEnablesLogin() throws Exception {
        // With Portal stopped, the connection fails. The error toast must show, login must be
        // enabled again and the progress bar must be hidden.
        portal.stop();
        MainActivity activity = login("ann", "pw");
        await(() -> activity.btnLogin.isEnabled());
        assertEquals("Error! Try again please.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void failedSyncSaysErrorAndShowsTheLoginFormAgain() throws Exception {
        portal.stop();
        // A fresh Portal on a data file that doesn't exist makes the timestamp and list pages
        // fail. The saved credentials make start-up sign in by itself, so request 1 is
        // checkstmp.php.
        portal = new Portal(Paths.get("target/no-list.json"));
        portal.subscribe("ann", "pw");
        System.setProperty("http.proxyPort", String.valueOf(portal.start()));
        sp.edit().putString("USER_NAME", "ann").putString("USER_PASS", "pw").commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        await(() -> activity.layoutLogin.getVisibility() == View.VISIBLE);
        assertEquals("/checkstmp.php", portal.requests.get(1).getPath());
        assertEquals("Error! Try again please.", ShadowToast.getTextOfLatestToast());
        activity.btnLogin.performClick();
        await(() -> activity.btnLogin.isEnabled());

        // MyBGTask is an inner class that needs the activity. Text that is not the list must toast
        // "Something went wrong!" and save no CHANNELS_LIST.
        activity.new MyBGTask().execute("not the list");
        await(() -> "Something went wrong!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sp.contains("CHANNELS_LIST"));
    }

    @Test
    public void savedUserIsCheckedAtStart() throws Exception {
        portal.subscribe("ann", "pw");
        sp.edit().putString("USER_NAME", "ann").putString("USER_PASS", "pw").commit();
        // With saved credentials the form stays hidden, the progress bar shows, and the first
        // request is check_login with the saved values.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.INVISIBLE, activity.layoutLogin.getVisibility());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        URI check = await(() -> portal.requests.isEmpty() ? null : portal.requests.get(0));
        assertEquals("username=ann&password=pw&mac=" + activity.MAC, check.getRawQuery());
    }

    @Test
    public void subscribedLoginSyncsTheListOnlyWhenItsTimestampChanges() throws Exception {
        // The first login makes three requests: check_login, checkstmp.php and the list from
        // txrx1412.php. The list goes to App and to the preferences, together with TIMESTAMP.
        portal.subscribe("ann", "pw");
        MainActivity activity = login("ann", "pw");
        Intent channels = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(ChannelsActivity.class.getName(), channels.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("/txrx1412.php", portal.requests.get(2).getPath());
        String list = new String(Files.readAllBytes(CHANNELS), "UTF-8");
        assertEquals(list, app.getData());
        assertEquals(list, sp.getString("CHANNELS_LIST", null));
        assertEquals("ann", sp.getString("USER_NAME", null));
        String timestamp = sp.getString("TIMESTAMP", null);
        assertNotNull(timestamp);

        app.setData(null);
        // The file is unchanged, so the second start adds only check_login and checkstmp.php,
        // making five requests in all. Because the timestamp matches, the list is served from the
        // preferences.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        await(() -> shadowOf(again).getNextStartedActivity());
        assertEquals(list, app.getData());
        assertEquals(5, portal.requests.size());
        assertEquals("/checkstmp.php", portal.requests.get(4).getPath());
    }

    @Test
    public void registerAndForgotPasswordOpenTheirPages() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Children 3 and 4 of the login layout are the register and forgot-password links, so
        // these indexes follow the layout's order.
        activity.layoutLogin.getChildAt(3).performClick();
        assertOpensPage(activity, "register.php");
        activity.layoutLogin.getChildAt(4).performClick();
        assertOpensPage(activity, "login_forget.php");
    }
}
